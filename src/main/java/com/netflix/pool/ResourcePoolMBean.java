/*
 * Management interface whose getters report pool counts, status and up time. Its operations flush
 * connections, mark the pool down or up, and create or destroy resources either on a separate
 * thread with a timeout or on the calling thread without one.
 */
package com.netflix.pool;

/**
 * JMX view and control of a {@link ResourcePool}, registered as ResourcePool:name=...
 */
public interface ResourcePoolMBean {

    int getObjectsAvailable();

    int getObjectsInUse();

    int getObjectsInvalid();

    int getTotalPoolObjects();

    int getThreadsBlockedBorrowing();

    String getStatus();

    int getUpTime();

    void flushConnections();

    void markDown() throws ResourcePoolException;

    void markUp() throws ResourcePoolException;

    void createResourcesOnSeparateThreadWithTimeout();

    void createResourcesOnCallingThreadWithNoTimeout();

    void destroyResourcesOnSeparateThreadWithTimeout();

    void destroyResourcesOnCallingThreadWithNoTimeout();
}
