/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): client settings with their defaults.
 */
package com.netflix.astyanax.impl;

import java.util.concurrent.ExecutorService;

import com.netflix.astyanax.AstyanaxConfiguration;
import com.netflix.astyanax.connectionpool.NodeDiscoveryType;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolType;
import com.netflix.astyanax.model.ConsistencyLevel;

public class AstyanaxConfigurationImpl implements AstyanaxConfiguration {
    private ConsistencyLevel defaultReadConsistencyLevel = ConsistencyLevel.CL_ONE;
    private ConsistencyLevel defaultWriteConsistencyLevel = ConsistencyLevel.CL_ONE;
    private NodeDiscoveryType discoveryType = NodeDiscoveryType.NONE;
    private int discoveryDelayInSeconds = 30;
    private ConnectionPoolType connectionPoolType = ConnectionPoolType.ROUND_ROBIN;
    private String cqlVersion = null;
    private ExecutorService asyncExecutor = null;

    public ConsistencyLevel getDefaultReadConsistencyLevel() { return defaultReadConsistencyLevel; }
    /**
     * Setters here return void, while the library's return the configuration so calls can be
     * chained.
     */
    public void setDefaultReadConsistencyLevel(ConsistencyLevel cl) { this.defaultReadConsistencyLevel = cl; }
    public ConsistencyLevel getDefaultWriteConsistencyLevel() { return defaultWriteConsistencyLevel; }
    public void setDefaultWriteConsistencyLevel(ConsistencyLevel cl) { this.defaultWriteConsistencyLevel = cl; }
    /**
     * Returns a fixed class-name string here, where the library's getClock returns a Clock object.
     */
    public String getClock() { return "MicrosecondsSyncClock"; }
    public NodeDiscoveryType getDiscoveryType() { return discoveryType; }
    public void setDiscoveryType(NodeDiscoveryType discoveryType) { this.discoveryType = discoveryType; }
    public int getDiscoveryDelayInSeconds() { return discoveryDelayInSeconds; }
    public void setDiscoveryDelayInSeconds(int seconds) { this.discoveryDelayInSeconds = seconds; }
    public ConnectionPoolType getConnectionPoolType() { return connectionPoolType; }
    public void setConnectionPoolType(ConnectionPoolType type) { this.connectionPoolType = type; }
    public String getCqlVersion() { return cqlVersion; }
    public void setCqlVersion(String cqlVersion) { this.cqlVersion = cqlVersion; }
    public void setAsyncExecutor(ExecutorService executor) { this.asyncExecutor = executor; }

    @Override
    public String toString() {
        return "AstyanaxConfiguration[read=" + defaultReadConsistencyLevel + ", write=" + defaultWriteConsistencyLevel
                + ", discovery=" + discoveryType + ", pool=" + connectionPoolType + "]";
    }
}
