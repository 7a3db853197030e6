package com.netflix.loadbalancer;

import java.util.List;

/**
 * A load balancer that can list its servers by group and keeps statistics.
 */
public abstract class AbstractLoadBalancer implements ILoadBalancer {

    public enum ServerGroup {
        ALL, STATUS_UP, STATUS_NOT_UP
    }

    public Server chooseServer() {
        return chooseServer(null);
    }

    public abstract List<Server> getServerList(ServerGroup serverGroup);

    public abstract LoadBalancerStats getLoadBalancerStats();
}
