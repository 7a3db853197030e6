/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): a batch of row mutations applied together on execute().
 */
package com.netflix.astyanax;

import java.util.ArrayList;
import java.util.List;

import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.impl.InMemoryKeyspace;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ConsistencyLevel;

public class MutationBatch {
    private final InMemoryKeyspace keyspace;
    private final List<ColumnListMutation<?>> rows = new ArrayList<ColumnListMutation<?>>();

    public MutationBatch(InMemoryKeyspace keyspace) {
        this.keyspace = keyspace;
    }

    public <K, C> ColumnListMutation<C> withRow(ColumnFamily<K, C> cf, K rowKey) {
        ColumnListMutation<C> row = new ColumnListMutation<C>(cf.getName(), cf.getKeySerializer().toByteBuffer(rowKey),
                cf.getColumnSerializer());
        rows.add(row);
        return row;
    }

    /**
     * The consistency level is ignored in this stub, while the real batch applies it when it
     * executes.
     */
    public MutationBatch setConsistencyLevel(ConsistencyLevel cl) {
        return this;
    }

    public OperationResult<Void> execute() throws ConnectionException {
        return keyspace.apply(rows);
    }
}
