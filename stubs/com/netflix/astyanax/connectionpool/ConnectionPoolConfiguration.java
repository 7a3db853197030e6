/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): the settings of a connection pool.
 */
package com.netflix.astyanax.connectionpool;

public interface ConnectionPoolConfiguration {
    String getName();

    int getPort();

    String getSeeds();

    int getMaxConnsPerHost();

    int getInitConnsPerHost();

    int getMaxConns();

    int getMaxTimeoutWhenExhausted();

    int getMaxFailoverCount();

    int getSocketTimeout();

    int getConnectTimeout();

    /**
     * Declared as Object in this stub, whereas the library's interface returns its own retry
     * back-off strategy type.
     */
    Object getRetryBackoffStrategy();

    LatencyScoreStrategy getLatencyScoreStrategy();

    OperationFilterFactory getOperationFilterFactory();

    int getLatencyAwareWindowSize();

    double getLatencyAwareSentinelCompare();

    int getLatencyAwareResetInterval();

    int getLatencyAwareUpdateInterval();

    double getLatencyAwareBadnessThreshold();
}
