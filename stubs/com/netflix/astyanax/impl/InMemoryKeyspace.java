/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): a keyspace whose
 * data lives in this JVM (column families of rows of columns sorted by name bytes, with TTLs), shared
 * by every context of the same cluster and keyspace name. Each operation goes through the
 * pool's operation filter, the tracer factory and the pool monitor, on one of the context's hosts.
 */
package com.netflix.astyanax.impl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.common.primitives.UnsignedBytes;
import com.netflix.astyanax.CassandraOperationTracer;
import com.netflix.astyanax.CassandraOperationType;
import com.netflix.astyanax.ColumnListMutation;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.KeyspaceTracerFactory;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.connectionpool.ConnectionContext;
import com.netflix.astyanax.connectionpool.ConnectionPoolConfiguration;
import com.netflix.astyanax.connectionpool.ConnectionPoolMonitor;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.Operation;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.exceptions.NoAvailableHostsException;
import com.netflix.astyanax.connectionpool.exceptions.NotFoundException;
import com.netflix.astyanax.model.ByteBufferRange;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.query.ColumnFamilyQuery;

public class InMemoryKeyspace implements Keyspace {
    private static class Cell {
        final byte[] value;
        final long expiresAt;

        Cell(byte[] value, Integer ttl) {
            this.value = value;
            this.expiresAt = (ttl == null || ttl <= 0) ? Long.MAX_VALUE : System.currentTimeMillis() + ttl * 1000L;
        }

        boolean isLive(long now) {
            return now < expiresAt;
        }
    }

    private interface Work<R> {
        R run() throws ConnectionException;
    }

    /** cluster.keyspace -> column family -> row key -> columns */
    private static final ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<ByteBuffer, ConcurrentSkipListMap<byte[], Cell>>>> SERVER =
            new ConcurrentHashMap<String, ConcurrentMap<String, ConcurrentMap<ByteBuffer, ConcurrentSkipListMap<byte[], Cell>>>>();

    private final String keyspaceName;
    private final ConcurrentMap<String, ConcurrentMap<ByteBuffer, ConcurrentSkipListMap<byte[], Cell>>> data;
    private final List<Host> hosts;
    private final ConnectionPoolConfiguration cpConfig;
    private final ConnectionPoolMonitor monitor;
    private final KeyspaceTracerFactory tracerFactory;
    private final AtomicInteger next = new AtomicInteger();

    public InMemoryKeyspace(String clusterName, String keyspaceName, List<Host> hosts, ConnectionPoolConfiguration cpConfig,
            ConnectionPoolMonitor monitor, KeyspaceTracerFactory tracerFactory) {
        this.keyspaceName = keyspaceName;
        String key = clusterName + "." + keyspaceName;
        SERVER.putIfAbsent(key, new ConcurrentHashMap<String, ConcurrentMap<ByteBuffer, ConcurrentSkipListMap<byte[], Cell>>>());
        this.data = SERVER.get(key);
        this.hosts = hosts;
        this.cpConfig = cpConfig;
        this.monitor = monitor;
        this.tracerFactory = tracerFactory;
    }

    @Override
    public String getKeyspaceName() {
        return keyspaceName;
    }

    @Override
    public <K, C> ColumnFamilyQuery<K, C> prepareQuery(ColumnFamily<K, C> cf) {
        return new ColumnFamilyQuery<K, C>(this, cf);
    }

    @Override
    public MutationBatch prepareMutationBatch() {
        return new MutationBatch(this);
    }

    private ConcurrentMap<ByteBuffer, ConcurrentSkipListMap<byte[], Cell>> columnFamily(String name) {
        data.putIfAbsent(name, new ConcurrentHashMap<ByteBuffer, ConcurrentSkipListMap<byte[], Cell>>());
        return data.get(name);
    }

    private static byte[] bytes(ByteBuffer bb) {
        byte[] b = new byte[bb.remaining()];
        bb.duplicate().get(b);
        return b;
    }

    private <R> OperationResult<R> execute(CassandraOperationType type, ColumnFamily<?, ?> cf, final ByteBuffer rowKey,
            final Work<R> work) throws ConnectionException {
        CassandraOperationTracer tracer = (tracerFactory == null) ? null
                : (cf == null ? tracerFactory.newTracer(type) : tracerFactory.newTracer(type, cf)).start();
        Host host = null;
        try {
            if (hosts.isEmpty()) {
                throw new NoAvailableHostsException("no hosts to execute on for keyspace " + keyspaceName);
            }
            // Picks a host in turn from the list, whatever the row key, and runs the operation
            // once; the library's pool chooses hosts according to its pool type and retries
            // failures under a retry policy.
            host = hosts.get(Math.abs(next.getAndIncrement() % hosts.size()));
            final Host pinned = host;
            Operation<Object, R> operation = new Operation<Object, R>() {
                @Override
                public R execute(Object client, ConnectionContext state) throws ConnectionException {
                    return work.run();
                }

                @Override
                public String getKeyspace() {
                    return keyspaceName;
                }

                @Override
                public Host getPinnedHost() {
                    return pinned;
                }

                @Override
                public ByteBuffer getRowKey() {
                    return rowKey;
                }
            };
            if (cpConfig != null && cpConfig.getOperationFilterFactory() != null) {
                operation = cpConfig.getOperationFilterFactory().attachFilter(operation);
            }
            long start = System.currentTimeMillis();
            if (monitor != null) {
                // The wait to borrow is always reported as 0, because no connection is actually
                // taken from a pool here.
                monitor.incConnectionBorrowed(host, 0);
            }
            R result;
            try {
                result = operation.execute(null, null);
            } finally {
                if (monitor != null) {
                    monitor.incConnectionReturned(host);
                }
            }
            long latency = System.currentTimeMillis() - start;
            if (monitor != null) {
                monitor.incOperationSuccess(host, latency);
            }
            if (tracer != null) {
                tracer.success();
            }
            return new OperationResult<R>(result, host, latency);
        } catch (ConnectionException e) {
            if (monitor != null && host != null) {
                monitor.incOperationFailure(host, e);
            }
            if (tracer != null) {
                tracer.failure(e);
            }
            throw e;
        }
    }

    public <K, C> OperationResult<Column<C>> readColumn(final ColumnFamily<K, C> cf, final K rowKey, final C column)
            throws ConnectionException {
        final ByteBuffer key = cf.getKeySerializer().toByteBuffer(rowKey);
        return execute(CassandraOperationType.GET_COLUMN, cf, key, new Work<Column<C>>() {
            @Override
            public Column<C> run() throws ConnectionException {
                Map<byte[], Cell> row = columnFamily(cf.getName()).get(key);
                Cell cell = (row == null) ? null : row.get(bytes(cf.getColumnSerializer().toByteBuffer(column)));
                if (cell == null || !cell.isLive(System.currentTimeMillis())) {
                    throw new NotFoundException(String.format("no column %s in row %s of %s", column, rowKey, cf.getName()));
                }
                return new Column<C>(column, cell.value);
            }
        });
    }

    public <K, C> OperationResult<ColumnList<C>> readRow(final ColumnFamily<K, C> cf, K rowKey, final ByteBufferRange range)
            throws ConnectionException {
        final ByteBuffer key = cf.getKeySerializer().toByteBuffer(rowKey);
        return execute(CassandraOperationType.GET_ROW, cf, key, new Work<ColumnList<C>>() {
            @Override
            public ColumnList<C> run() {
                List<Column<C>> columns = new ArrayList<Column<C>>();
                ConcurrentSkipListMap<byte[], Cell> row = columnFamily(cf.getName()).get(key);
                if (row != null) {
                    long now = System.currentTimeMillis();
                    // The range here has no start or end column, so a slice always begins at the
                    // row's first column (its last if reversed) and stops after limit live
                    // columns.
                    Map<byte[], Cell> ordered = range.isReversed() ? row.descendingMap() : row;
                    for (Map.Entry<byte[], Cell> e : ordered.entrySet()) {
                        if (columns.size() >= range.getLimit()) {
                            break;
                        }
                        if (e.getValue().isLive(now)) {
                            columns.add(new Column<C>(cf.getColumnSerializer().fromByteBuffer(ByteBuffer.wrap(e.getKey())),
                                    e.getValue().value));
                        }
                    }
                }
                return new ColumnList<C>(columns);
            }
        });
    }

    public OperationResult<Void> apply(final List<ColumnListMutation<?>> rows) throws ConnectionException {
        return execute(CassandraOperationType.BATCH_MUTATE, null, null, new Work<Void>() {
            @Override
            public Void run() {
                synchronized (data) {
                    for (ColumnListMutation<?> mutation : rows) {
                        ConcurrentMap<ByteBuffer, ConcurrentSkipListMap<byte[], Cell>> cf = columnFamily(mutation.getColumnFamily());
                        for (ColumnListMutation.Change change : mutation.getChanges()) {
                            if (change.name == null) {
                                cf.remove(mutation.getRowKey());
                                continue;
                            }
                            ConcurrentSkipListMap<byte[], Cell> row = cf.get(mutation.getRowKey());
                            if (change.value == null) {
                                if (row != null) {
                                    row.remove(change.name);
                                }
                                continue;
                            }
                            if (row == null) {
                                // Column names always sort by unsigned bytes here; Cassandra sorts
                                // them by the comparator declared for the column family.
                                row = new ConcurrentSkipListMap<byte[], Cell>(UnsignedBytes.lexicographicalComparator());
                                cf.put(mutation.getRowKey(), row);
                            }
                            row.put(change.name, new Cell(change.value, change.ttl));
                        }
                    }
                }
                return null;
            }
        });
    }
}
