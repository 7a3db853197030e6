/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): one operation executed on a connection.
 */
package com.netflix.astyanax.connectionpool;

import java.nio.ByteBuffer;

import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

public interface Operation<CL, R> {
    R execute(CL client, ConnectionContext state) throws ConnectionException;

    String getKeyspace();

    Host getPinnedHost();

    ByteBuffer getRowKey();
}
