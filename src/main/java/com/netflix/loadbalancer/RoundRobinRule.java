/*
 * Cycles through the balancer's current up list using one shared counter; the key is ignored, and
 * an empty list gives null.
 */
package com.netflix.loadbalancer;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Chooses the servers that are up in turn.
 */
public class RoundRobinRule implements IRule {

    private final AtomicInteger nextIndex = new AtomicInteger();
    private ILoadBalancer lb;

    public RoundRobinRule() {
    }

    public RoundRobinRule(ILoadBalancer lb) {
        this.lb = lb;
    }

    @Override
    public Server choose(BaseLoadBalancer lb, Object key) {
        if (lb == null) {
            return null;
        }
        // Uses the balancer passed in, not the stored field, and takes a fresh up list on each
        // call.
        return choose(lb.getServerList(true));
    }

    Server choose(List<Server> upList) {
        if (upList.isEmpty()) {
            return null;
        }
        // For example, counter 7 over 3 servers picks index 1. After the counter wraps to
        // negative, -7 % 3 is -1 and abs gives 1, which is always under the size.
        int index = Math.abs(nextIndex.getAndIncrement() % upList.size());
        return upList.get(index);
    }

    @Override
    public void setLoadBalancer(ILoadBalancer lb) {
        this.lb = lb;
    }

    @Override
    public ILoadBalancer getLoadBalancer() {
        return lb;
    }
}
