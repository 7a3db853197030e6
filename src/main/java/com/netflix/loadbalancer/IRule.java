package com.netflix.loadbalancer;

/**
 * The rule a load balancer uses to choose a server.
 */
public interface IRule {

    Server choose(BaseLoadBalancer lb, Object key);

    void setLoadBalancer(ILoadBalancer lb);

    ILoadBalancer getLoadBalancer();
}
