/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): latency scoring by simple moving average (the settings only; the in-memory pool scores nothing).
 */
package com.netflix.astyanax.connectionpool.impl;

import com.netflix.astyanax.connectionpool.LatencyScoreStrategy;

public class SmaLatencyScoreStrategyImpl implements LatencyScoreStrategy {
    private final int updateInterval;
    private final int resetInterval;
    private final int windowSize;
    private final double scoreThreshold;

    public SmaLatencyScoreStrategyImpl(int updateInterval, int resetInterval, int windowSize, double scoreThreshold) {
        this.updateInterval = updateInterval;
        this.resetInterval = resetInterval;
        this.windowSize = windowSize;
        this.scoreThreshold = scoreThreshold;
    }

    public int getWindowSize() {
        return windowSize;
    }

    @Override
    public int getUpdateInterval() {
        return updateInterval;
    }

    @Override
    public int getResetInterval() {
        return resetInterval;
    }

    @Override
    public double getScoreThreshold() {
        return scoreThreshold;
    }

    /**
     * Both this and the keep ratio below are fixed here (10 and 0.65), whereas the library's
     * strategy takes them as constructor settings.
     */
    @Override
    public int getBlockedThreshold() {
        return 10;
    }

    @Override
    public double getKeepRatio() {
        return 0.65;
    }
}
