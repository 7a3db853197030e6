/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): a query on one column of a row.
 */
package com.netflix.astyanax.query;

import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.impl.InMemoryKeyspace;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnFamily;

/**
 * A class that reads straight from the in-memory keyspace; the library's ColumnQuery is an
 * interface that can also execute asynchronously.
 */
public class ColumnQuery<C> {
    private final InMemoryKeyspace keyspace;
    private final ColumnFamily<?, C> cf;
    private final Object rowKey;
    private final C column;

    <K> ColumnQuery(InMemoryKeyspace keyspace, ColumnFamily<K, C> cf, K rowKey, C column) {
        this.keyspace = keyspace;
        this.cf = cf;
        this.rowKey = rowKey;
        this.column = column;
    }

    @SuppressWarnings("unchecked")
    public OperationResult<Column<C>> execute() throws ConnectionException {
        return keyspace.readColumn((ColumnFamily<Object, C>) cf, rowKey, column);
    }
}
