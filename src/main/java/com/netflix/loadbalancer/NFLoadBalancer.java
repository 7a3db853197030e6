/*
 * Subclass of BaseLoadBalancer whose constructors and overrides all forward to the superclass
 * unchanged; its only behaviour of its own is toString.
 */
package com.netflix.loadbalancer;

import com.netflix.niws.client.NiwsClientConfig;

@Deprecated
public class NFLoadBalancer extends BaseLoadBalancer {

    public NFLoadBalancer() {
        super();
    }

    public NFLoadBalancer(String lbName, IRule rule, LoadBalancerStats lbStats) {
        super(lbName, rule, lbStats, null);
    }

    public NFLoadBalancer(IPing ping, IRule rule) {
        super(ping, rule);
    }
    
    public NFLoadBalancer(String name, IRule rule, LoadBalancerStats stats, IPing ping) {
        super(name, rule, stats, ping);
    }

    @Override
    @Deprecated
    public void setName(String name) {
        super.setName(name);
    }

    @Override
    public void init() {
        super.init();
    }

    public void initWithNiwsConfig(NiwsClientConfig clientConfig) {
        super.initWithNiwsConfig(clientConfig);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Renders the name, the full server list and the stats, for example
        // {NFLoadBalancer:name=foo,current list of Servers=[...],Load balancer stats=...}.
        sb.append("{NFLoadBalancer:name=").append(getName()).append(",current list of Servers=")
                .append(allServerList).append(",Load balancer stats=").append(lbStats.toString())
                .append("}");
        return sb.toString();
    }

}
