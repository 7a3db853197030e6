/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): told of every operation, connection and node event of a pool.
 */
package com.netflix.astyanax.connectionpool;

import java.util.Map;

public interface ConnectionPoolMonitor {
    void incOperationFailure(Host host, Exception reason);

    void incOperationSuccess(Host host, long latency);

    void incConnectionBorrowed(Host host, long delay);

    void incConnectionReturned(Host host);

    void onHostAdded(Host host, HostConnectionPool<?> pool);

    void onHostRemoved(Host host);

    void onHostDown(Host host, Exception reason);

    void onHostReactivated(Host host, HostConnectionPool<?> pool);

    void incConnectionCreated(Host host);

    void incConnectionClosed(Host host, Exception reason);

    void incConnectionCreateFailed(Host host, Exception e);

    void incFailover(Host host, Exception reason);

    Map<Host, HostStats> getHostStats();

    long getOperationFailureCount();

    long getOperationSuccessCount();

    /**
     * This stub has getters for the no-host, pool-exhausted-timeout and operation-timeout counts
     * but no methods that count them up, whereas the library's monitor interface also declares
     * those increment calls.
     */
    long getNoHostCount();

    long getConnectionCreatedCount();

    long getConnectionClosedCount();

    long getConnectionCreateFailedCount();

    long getConnectionBorrowedCount();

    long getConnectionReturnedCount();

    long getPoolExhaustedTimeoutCount();

    long getOperationTimeoutCount();

    long getFailoverCount();
}
