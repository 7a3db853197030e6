/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): a query on one row: all its columns, a slice, or one column.
 */
package com.netflix.astyanax.query;

import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.impl.InMemoryKeyspace;
import com.netflix.astyanax.model.ByteBufferRange;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;

public class RowQuery<K, C> {
    private final InMemoryKeyspace keyspace;
    private final ColumnFamily<K, C> cf;
    private final K rowKey;
    private ByteBufferRange range = new ByteBufferRange(false, Integer.MAX_VALUE);

    public RowQuery(InMemoryKeyspace keyspace, ColumnFamily<K, C> cf, K rowKey) {
        this.keyspace = keyspace;
        this.cf = cf;
        this.rowKey = rowKey;
    }

    public ColumnQuery<C> getColumn(C column) {
        return new ColumnQuery<C>(keyspace, cf, rowKey, column);
    }

    /**
     * Takes only a ByteBufferRange here; the library also offers start column, end column,
     * reversed and count arguments.
     */
    public RowQuery<K, C> withColumnRange(ByteBufferRange range) {
        this.range = range;
        return this;
    }

    public OperationResult<ColumnList<C>> execute() throws ConnectionException {
        return keyspace.readRow(cf, rowKey, range);
    }
}
