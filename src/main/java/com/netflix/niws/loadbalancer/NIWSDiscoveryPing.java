package com.netflix.niws.loadbalancer;

import com.netflix.client.IClientConfigAware;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.Server;
import com.netflix.niws.client.NIWSDiscoveryLoadBalancer;

/**
 * A ping that asks discovery: a server is alive while discovery lists it as up for the load
 * balancer's VIP addresses. For a load balancer that does not use discovery every server is
 * alive.
 */
public class NIWSDiscoveryPing implements IPing, IClientConfigAware {

    private BaseLoadBalancer lb;

    public void setLb(BaseLoadBalancer lb) {
        this.lb = lb;
    }

    public BaseLoadBalancer getLb() {
        return lb;
    }

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
    }

    @Override
    public boolean isAlive(Server server) {
        if (lb instanceof NIWSDiscoveryLoadBalancer) {
            return ((NIWSDiscoveryLoadBalancer) lb).getDiscoveryServers().contains(server);
        }
        return true;
    }
}
