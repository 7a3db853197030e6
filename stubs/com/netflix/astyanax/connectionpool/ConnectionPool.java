/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): the pools of a context, grouped by token range.
 */
package com.netflix.astyanax.connectionpool;

import com.netflix.astyanax.connectionpool.impl.Topology;

public interface ConnectionPool<CL> {
    Topology<CL> getTopology();
}
