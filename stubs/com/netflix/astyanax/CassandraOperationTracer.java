/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): traces one operation.
 */
package com.netflix.astyanax;

import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

public interface CassandraOperationTracer {
    CassandraOperationTracer start();

    void success();

    void failure(ConnectionException e);
}
