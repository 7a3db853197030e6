/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): the connections to one node.
 */
package com.netflix.astyanax.connectionpool;

public interface HostConnectionPool<CL> {
    Host getHost();

    boolean isActive();

    boolean isReconnecting();

    double getScore();

    int getActiveConnectionCount();

    int getIdleConnectionCount();

    int getConnectAttemptCount();
}
