/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): the client settings of a context.
 */
package com.netflix.astyanax;

import com.netflix.astyanax.connectionpool.NodeDiscoveryType;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolType;
import com.netflix.astyanax.model.ConsistencyLevel;

public interface AstyanaxConfiguration {
    ConsistencyLevel getDefaultReadConsistencyLevel();

    ConsistencyLevel getDefaultWriteConsistencyLevel();

    String getClock();

    NodeDiscoveryType getDiscoveryType();

    int getDiscoveryDelayInSeconds();

    ConnectionPoolType getConnectionPoolType();

    String getCqlVersion();
}
