package com.netflix.niws.client;

import com.netflix.client.IClientConfigAware;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IRule;

/**
 * A rule that is named in a client's configuration and initialized with it.
 */
public abstract class AbstractNIWSLoadBalancerRule implements IRule, IClientConfigAware {

    private ILoadBalancer lb;

    @Override
    public void setLoadBalancer(ILoadBalancer lb) {
        this.lb = lb;
    }

    @Override
    public ILoadBalancer getLoadBalancer() {
        return lb;
    }
}
