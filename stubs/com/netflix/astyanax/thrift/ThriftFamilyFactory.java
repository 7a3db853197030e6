/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): the factory a context builds its keyspace or cluster with;
 * here they are in-memory ones (see InMemoryKeyspace).
 */
package com.netflix.astyanax.thrift;

import java.util.List;

import com.netflix.astyanax.Cluster;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.KeyspaceTracerFactory;
import com.netflix.astyanax.connectionpool.ConnectionPoolConfiguration;
import com.netflix.astyanax.connectionpool.ConnectionPoolMonitor;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.impl.InMemoryKeyspace;

public class ThriftFamilyFactory {
    private static final ThriftFamilyFactory instance = new ThriftFamilyFactory();

    public static ThriftFamilyFactory getInstance() {
        return instance;
    }

    public Keyspace createKeyspace(String clusterName, String keyspaceName, List<Host> hosts, ConnectionPoolConfiguration cpConfig,
            ConnectionPoolMonitor monitor, KeyspaceTracerFactory tracerFactory) {
        return new InMemoryKeyspace(clusterName, keyspaceName, hosts, cpConfig, monitor, tracerFactory);
    }

    public Cluster createCluster() {
        return new Cluster() {
        };
    }
}
