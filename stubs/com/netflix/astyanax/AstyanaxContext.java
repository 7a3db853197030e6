/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): a client context, built
 * for a cluster (and keyspace) from its settings. The hosts come from the host supplier, else from
 * the pool's seeds ("host:port,..."); start() tells the pool monitor of each of them.
 */
package com.netflix.astyanax;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.netflix.astyanax.connectionpool.ConnectionPool;
import com.netflix.astyanax.connectionpool.ConnectionPoolConfiguration;
import com.netflix.astyanax.connectionpool.ConnectionPoolMonitor;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.HostConnectionPool;
import com.netflix.astyanax.connectionpool.impl.TokenHostConnectionPoolPartition;
import com.netflix.astyanax.connectionpool.impl.Topology;
import com.netflix.astyanax.thrift.ThriftFamilyFactory;

public class AstyanaxContext<T> {
    public static class Builder {
        private String clusterName;
        private String keyspaceName;
        private AstyanaxConfiguration asConfig;
        private ConnectionPoolConfiguration cpConfig;
        private Supplier<List<Host>> hostSupplier;
        private KeyspaceTracerFactory tracerFactory;
        private ConnectionPoolMonitor monitor;

        public Builder forCluster(String clusterName) {
            this.clusterName = clusterName;
            return this;
        }

        public Builder forKeyspace(String keyspaceName) {
            this.keyspaceName = keyspaceName;
            return this;
        }

        public Builder withAstyanaxConfiguration(AstyanaxConfiguration asConfig) {
            this.asConfig = asConfig;
            return this;
        }

        public Builder withConnectionPoolConfiguration(ConnectionPoolConfiguration cpConfig) {
            this.cpConfig = cpConfig;
            return this;
        }

        public Builder withHostSupplier(Supplier<List<Host>> hostSupplier) {
            this.hostSupplier = hostSupplier;
            return this;
        }

        public Builder withTracerFactory(KeyspaceTracerFactory tracerFactory) {
            this.tracerFactory = tracerFactory;
            return this;
        }

        public Builder withConnectionPoolMonitor(ConnectionPoolMonitor monitor) {
            this.monitor = monitor;
            return this;
        }

        public AstyanaxContext<Keyspace> buildKeyspace(ThriftFamilyFactory factory) {
            List<Host> hosts = new ArrayList<Host>();
            AstyanaxContext<Keyspace> context = new AstyanaxContext<Keyspace>(this, hosts);
            context.entity = factory.createKeyspace(clusterName, keyspaceName, Collections.unmodifiableList(hosts), cpConfig, monitor,
                    tracerFactory);
            return context;
        }

        public AstyanaxContext<Cluster> buildCluster(ThriftFamilyFactory factory) {
            AstyanaxContext<Cluster> context = new AstyanaxContext<Cluster>(this, new ArrayList<Host>());
            context.entity = factory.createCluster();
            return context;
        }
    }

    private static class InMemoryHostConnectionPool implements HostConnectionPool<Object> {
        private final Host host;
        private final AtomicInteger connectAttempts = new AtomicInteger();

        InMemoryHostConnectionPool(Host host) {
            this.host = host;
        }

        public Host getHost() { return host; }
        /**
         * The activity, reconnect and score values are fixed here and no connections are counted,
         * whereas a real host pool reports its actual connection state.
         */
        public boolean isActive() { return true; }
        public boolean isReconnecting() { return false; }
        public double getScore() { return 0; }
        public int getActiveConnectionCount() { return 0; }
        public int getIdleConnectionCount() { return 0; }
        public int getConnectAttemptCount() { return connectAttempts.get(); }
    }

    private final Builder builder;
    private final List<Host> hosts;
    private final List<HostConnectionPool<Object>> pools = new ArrayList<HostConnectionPool<Object>>();
    private T entity;

    private AstyanaxContext(Builder builder, List<Host> hosts) {
        this.builder = builder;
        this.hosts = hosts;
    }

    /**
     * Unlike the real library, which starts a connection pool that opens connections to the nodes,
     * this stub's start() opens nothing: it only records each host found and tells the monitor
     * that one connection was created for it.
     */
    public void start() {
        List<Host> found = new ArrayList<Host>();
        if (builder.hostSupplier != null) {
            found.addAll(builder.hostSupplier.get());
        } else if (builder.cpConfig != null && builder.cpConfig.getSeeds() != null) {
            for (String seed : builder.cpConfig.getSeeds().split(",")) {
                String[] parts = seed.trim().split(":");
                found.add(new Host(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : builder.cpConfig.getPort()));
            }
        }
        for (Host host : found) {
            InMemoryHostConnectionPool pool = new InMemoryHostConnectionPool(host);
            pool.connectAttempts.incrementAndGet();
            pools.add(pool);
            hosts.add(host);
            if (builder.monitor != null) {
                builder.monitor.onHostAdded(host, pool);
                builder.monitor.incConnectionCreated(host);
            }
        }
    }

    public void shutdown() {
        for (Host host : hosts) {
            if (builder.monitor != null) {
                builder.monitor.incConnectionClosed(host, null);
                builder.monitor.onHostRemoved(host);
            }
        }
        hosts.clear();
        pools.clear();
    }

    public T getEntity() {
        return entity;
    }

    public String getClusterName() {
        return builder.clusterName;
    }

    public String getKeyspaceName() {
        return builder.keyspaceName;
    }

    public AstyanaxConfiguration getAstyanaxConfiguration() {
        return builder.asConfig;
    }

    public ConnectionPoolConfiguration getConnectionPoolConfiguration() {
        return builder.cpConfig;
    }

    public ConnectionPoolMonitor getConnectionPoolMonitor() {
        return builder.monitor;
    }

    /**
     * Each call returns a new view with every host pool in one partition keyed "0", whatever the
     * token ranges, unlike the real pool's topology.
     */
    public ConnectionPool<Object> getConnectionPool() {
        return new ConnectionPool<Object>() {
            @Override
            public Topology<Object> getTopology() {
                return new Topology<Object>(ImmutableMap.of("0",
                        new TokenHostConnectionPoolPartition<Object>(new ArrayList<HostConnectionPool<Object>>(pools))));
            }
        };
    }
}
