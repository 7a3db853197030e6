/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): latency scoring by exponential moving average (the settings only; the in-memory pool scores nothing).
 */
package com.netflix.astyanax.connectionpool.impl;

public class EmaLatencyScoreStrategyImpl extends SmaLatencyScoreStrategyImpl {
    public EmaLatencyScoreStrategyImpl(int windowSize) {
        super(1000, 60000, windowSize, 2.0);
    }
}
