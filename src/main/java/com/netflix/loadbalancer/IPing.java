package com.netflix.loadbalancer;

/**
 * Tells whether a server is alive.
 */
public interface IPing {

    boolean isAlive(Server server);
}
