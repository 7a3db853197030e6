/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): makes a tracer for each operation.
 */
package com.netflix.astyanax;

import com.netflix.astyanax.model.ColumnFamily;

public interface KeyspaceTracerFactory {
    CassandraOperationTracer newTracer(CassandraOperationType type);

    CassandraOperationTracer newTracer(CassandraOperationType type, ColumnFamily<?, ?> columnFamily);
}
