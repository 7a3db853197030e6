/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): how node latencies are scored.
 */
package com.netflix.astyanax.connectionpool;

public interface LatencyScoreStrategy {
    int getUpdateInterval();

    int getResetInterval();

    double getScoreThreshold();

    int getBlockedThreshold();

    double getKeepRatio();
}
