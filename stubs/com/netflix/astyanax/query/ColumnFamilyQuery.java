/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): a query on one column family.
 */
package com.netflix.astyanax.query;

import com.netflix.astyanax.impl.InMemoryKeyspace;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ConsistencyLevel;

public class ColumnFamilyQuery<K, C> {
    private final InMemoryKeyspace keyspace;
    private final ColumnFamily<K, C> cf;

    public ColumnFamilyQuery(InMemoryKeyspace keyspace, ColumnFamily<K, C> cf) {
        this.keyspace = keyspace;
        this.cf = cf;
    }

    /**
     * Ignores the level here; the library sends it with each read.
     */
    public ColumnFamilyQuery<K, C> setConsistencyLevel(ConsistencyLevel cl) {
        return this;
    }

    public RowQuery<K, C> getKey(K rowKey) {
        return new RowQuery<K, C>(keyspace, cf, rowKey);
    }
}
