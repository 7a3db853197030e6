/*
 * Adapts a RoundRobinRule to the NIWS rule base class by handing every choose call to a wrapped
 * instance. The overloads taking NiwsClientConfig or NFLoadBalancer only cast their argument and
 * forward it.
 */
package com.netflix.niws.client;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.NFLoadBalancer;
import com.netflix.loadbalancer.RoundRobinRule;
import com.netflix.loadbalancer.Server;

public class NIWSRoundRobinRule extends AbstractNIWSLoadBalancerRule {

    RoundRobinRule rule = new RoundRobinRule();

    @Override
    public void initWithNiwsConfig(IClientConfig niwsClientConfig) {
        // Swaps in a fresh RoundRobinRule; the config itself is not read.
        rule = new RoundRobinRule();
    }

    public void initWithNiwsConfig(NiwsClientConfig niwsClientConfig) {
        initWithNiwsConfig((IClientConfig) niwsClientConfig);
    }
    
    @Override
    public Server choose(BaseLoadBalancer lb, Object key) {
        // The field starts non-null and this class only ever assigns new instances to it, so the
        // exception is thrown only if other code in the package sets it to null.
        if (rule != null) {
            return rule.choose(lb, key);
            
        } else {
            throw new IllegalArgumentException("This class has not been initialized with the RoundRobinRule class");
        }
     }
    
    public Server choose(NFLoadBalancer lb, Object key) {
        // This is a plain cast, so an NFLoadBalancer that is not a BaseLoadBalancer fails with
        // ClassCastException.
        return choose((BaseLoadBalancer) lb, key);
    }
 
}
