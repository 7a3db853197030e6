/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): what a pool monitor counts for one node.
 */
package com.netflix.astyanax.connectionpool;

import java.util.Date;

public interface HostStats {
    boolean isUp();

    boolean isInRing();

    Date getTimeCreated();

    long getUpTime();

    HostConnectionPool<?> getPool();

    long getSuccessCount();

    long getErrorCount();

    long getConnectionsCreated();

    long getConnectionsClosed();

    long getConnectionsCreateFailed();

    long getTimesUp();

    long getTimesDown();

    void setPool(HostConnectionPool<?> pool);
}
