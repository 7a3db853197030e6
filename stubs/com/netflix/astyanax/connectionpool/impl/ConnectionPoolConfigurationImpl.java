/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): connection pool settings with their defaults.
 */
package com.netflix.astyanax.connectionpool.impl;

import com.netflix.astyanax.connectionpool.ConnectionPoolConfiguration;
import com.netflix.astyanax.connectionpool.LatencyScoreStrategy;
import com.netflix.astyanax.connectionpool.OperationFilterFactory;

public class ConnectionPoolConfigurationImpl implements ConnectionPoolConfiguration {
    public static final int DEFAULT_RPC_PORT = 9160;

    private final String name;
    private int port = DEFAULT_RPC_PORT;
    private String seeds = null;
    private int maxConnsPerHost = 2;
    private int initConnsPerHost = 0;
    private int maxConns = 20;
    private int maxTimeoutWhenExhausted = 2000;
    private int maxFailoverCount = -1;
    private int socketTimeout = 11000;
    private int connectTimeout = 2000;
    private int connectionLimiterWindowSize = 2000;
    private int connectionLimiterMaxPendingCount = 50;
    private int maxPendingConnectionsPerHost = 5;
    private int maxBlockedThreadsPerHost = 25;
    private int maxTimeoutCount = 3;
    private int timeoutWindow = 10000;
    private int retrySuspendWindow = 20000;
    private int retryMaxDelaySlice = 10;
    private int retryDelaySlice = 10000;
    private LatencyScoreStrategy latencyScoreStrategy = new SmaLatencyScoreStrategyImpl(10000, 60000, 100, 4.0);
    private OperationFilterFactory operationFilterFactory = null;

    public ConnectionPoolConfigurationImpl(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getSeeds() { return seeds; }
    public void setSeeds(String seeds) { this.seeds = seeds; }
    public int getMaxConnsPerHost() { return maxConnsPerHost; }
    public int getInitConnsPerHost() { return initConnsPerHost; }
    public int getMaxConns() { return maxConns; }
    public int getMaxTimeoutWhenExhausted() { return maxTimeoutWhenExhausted; }
    public int getMaxFailoverCount() { return maxFailoverCount; }
    public void setMaxFailoverCount(int maxFailoverCount) { this.maxFailoverCount = maxFailoverCount; }
    public int getSocketTimeout() { return socketTimeout; }
    public int getConnectTimeout() { return connectTimeout; }
    public int getConnectionLimiterWindowSize() { return connectionLimiterWindowSize; }
    public int getConnectionLimiterMaxPendingCount() { return connectionLimiterMaxPendingCount; }
    public int getMaxPendingConnectionsPerHost() { return maxPendingConnectionsPerHost; }
    public int getMaxBlockedThreadsPerHost() { return maxBlockedThreadsPerHost; }
    public int getMaxTimeoutCount() { return maxTimeoutCount; }
    public int getTimeoutWindow() { return timeoutWindow; }
    public int getRetrySuspendWindow() { return retrySuspendWindow; }
    public int getRetryMaxDelaySlice() { return retryMaxDelaySlice; }
    public int getRetryDelaySlice() { return retryDelaySlice; }
    public LatencyScoreStrategy getLatencyScoreStrategy() { return latencyScoreStrategy; }
    public void setLatencyScoreStrategy(LatencyScoreStrategy strategy) { this.latencyScoreStrategy = strategy; }
    public OperationFilterFactory getOperationFilterFactory() { return operationFilterFactory; }
    public void setOperationFilterFactory(OperationFilterFactory factory) { this.operationFilterFactory = factory; }

    /**
     * This stub returns a descriptive string here, while the real configuration returns a retry
     * backoff strategy object.
     */
    public Object getRetryBackoffStrategy() {
        return "ExponentialBackoff[delaySlice=" + getRetryDelaySlice() + ", maxDelaySlice=" + getRetryMaxDelaySlice()
                + ", suspendWindow=" + getRetrySuspendWindow() + "]";
    }

    /**
     * The latency-aware values here are read from the latency score strategy, while the real
     * configuration keeps them as settings of their own with setters.
     */
    public int getLatencyAwareWindowSize() {
        return latencyScoreStrategy instanceof SmaLatencyScoreStrategyImpl
                ? ((SmaLatencyScoreStrategyImpl) latencyScoreStrategy).getWindowSize() : 0;
    }

    public double getLatencyAwareSentinelCompare() { return latencyScoreStrategy.getKeepRatio(); }
    public int getLatencyAwareResetInterval() { return latencyScoreStrategy.getResetInterval(); }
    public int getLatencyAwareUpdateInterval() { return latencyScoreStrategy.getUpdateInterval(); }
    public double getLatencyAwareBadnessThreshold() { return latencyScoreStrategy.getScoreThreshold(); }

    @Override
    public String toString() {
        return "ConnectionPoolConfiguration[" + name + ", seeds=" + seeds + ", port=" + port + "]";
    }
}
