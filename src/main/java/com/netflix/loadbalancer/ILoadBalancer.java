package com.netflix.loadbalancer;

import java.util.List;

/**
 * Keeps a list of servers and chooses one of them for each request.
 */
public interface ILoadBalancer {

    void addServers(List<Server> newServers);

    Server chooseServer(Object key);

    void markServerDown(Server server);

    /**
     * @param availableOnly only the servers that are up
     */
    List<Server> getServerList(boolean availableOnly);
}
