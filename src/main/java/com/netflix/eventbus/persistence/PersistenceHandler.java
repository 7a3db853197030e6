package com.netflix.eventbus.persistence;

/**
 * Keeps the filters of the event bus in step with a store shared by the cluster.
 */
public interface PersistenceHandler {

    void start();

    void stop();
}
