/*
 * Creates tracers that time Cassandra operations, log each timing through Tracer, and on success
 * feed the latency into a NetflixAstyanaxOperationMonitor shared by all tracers of this factory.
 * Names start with an uppercase prefix of cluster, optional keyspace and optional column family;
 * monitors are keyed by operation category while log entries use the specific operation type.
 * Monitors are created lazily on the first success for a name. A tracer must be started before
 * success or failure, otherwise those calls do nothing.
 */
package com.netflix.cassandra;

import com.netflix.astyanax.CassandraOperationTracer;
import com.netflix.astyanax.CassandraOperationType;
import com.netflix.astyanax.KeyspaceTracerFactory;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.logging.Tracer;

import org.apache.commons.lang.StringUtils;
import org.cliffc.high_scale_lib.NonBlockingHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KeyspaceTracerFactory implementation whose tracers provide latency samples per operation category
 * (and per column family) to a monitor and additionally log the trace information.
 * 
 * @see Tracer
 */
public class NetflixKeyspaceTracers implements KeyspaceTracerFactory {

    private static final Logger LOG = LoggerFactory.getLogger(NetflixKeyspaceTracers.class);
    
    private final String prefix;
    /**
     * Keyed by the full monitor name (prefix plus category), so every tracer with the same name
     * adds samples to one monitor.
     */
    private final NonBlockingHashMap<String, NetflixAstyanaxOperationMonitor> cfMonitors;
    
    public NetflixKeyspaceTracers(final String clusterName, final String keyspaceName) {
        this.cfMonitors = new NonBlockingHashMap<String, NetflixAstyanaxOperationMonitor>();
        // Example: cluster "main" and keyspace "users" give "ASTYANAX:MAIN:USERS:"; the trailing
        // colon lets later parts append directly.
        this.prefix = "ASTYANAX:" + clusterName.toUpperCase() + ":" + keyspaceName.toUpperCase() + ":";
    }
    
    public NetflixKeyspaceTracers(final String clusterName) {
        this.cfMonitors = new NonBlockingHashMap<String, NetflixAstyanaxOperationMonitor>();
        this.prefix = "ASTYANAX:" + clusterName.toUpperCase() + ":";
    }
    
    @Override
    public CassandraOperationTracer newTracer(final CassandraOperationType type, final ColumnFamily<?, ?> columnFamily) {
        // Adds the uppercased column family name and a colon, e.g.
        // "ASTYANAX:MAIN:USERS:PROFILES:", so each column family gets its own monitors.
        return newTracer(this.prefix + columnFamily.getName().toUpperCase() + ":", type);
    }

    @Override
    public CassandraOperationTracer newTracer(final CassandraOperationType type) {
        return newTracer(this.prefix, type);
    }

    private CassandraOperationTracer newTracer(final String prefix, final CassandraOperationType type) {
        // The monitor name uses the category, so operation types in one category share a monitor,
        // while start names the log tracer by the exact type.
        final String name = prefix + type.getCategory().name();
        
        return new CassandraOperationTracer() {
            private Tracer tracer = null;
            
            @Override
            public CassandraOperationTracer start() {
                tracer = Tracer.startNewTracer(prefix + type.name());
                return this;
            }

            @Override
            public void success() {
                // A null tracer means start was not called or success already ran; clearing it at
                // the end makes a second success a no-op.
                if (tracer != null) {
                    // Notify the service monitor
                    long latency = tracer.stopAndLogTracer();
                    NetflixAstyanaxOperationMonitor monitor = cfMonitors.get(name);
                    if (monitor == null) {
                        // putIfAbsent picks one winner per name; only the winner logs and
                        // initializes its monitor, and a loser adds its sample to the monitor
                        // already stored.
                        synchronized (this) {
                            NetflixAstyanaxOperationMonitor newMonitor = new NetflixAstyanaxOperationMonitor(name);
                            monitor = cfMonitors.putIfAbsent(name, newMonitor);
                            if (monitor == null) {
                            	LOG.info("Creating monitor for " + name);
                                monitor = newMonitor;
                                monitor.initialize();
                            }
                        }
                    }
                    monitor.addSample(latency);

                    tracer = null;
                }
            }

            @Override
            public void failure(ConnectionException e) {
                if (tracer != null) {
                    // The failure is logged as a separate tracer named prefix, type and the
                    // exception's simple class name, carrying the elapsed time from stopTracer; it
                    // is not added to the monitor.
                    final Tracer errorTracer = new Tracer(prefix + type.name() + ":" + StringUtils.substringAfterLast(e.getClass().getName(), "."), tracer.stopTracer());
                    errorTracer.logTracer();
                }
            }
        };
    }

}
