/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): the pools of the nodes owning one token range.
 */
package com.netflix.astyanax.connectionpool.impl;

import java.util.List;

import com.netflix.astyanax.connectionpool.HostConnectionPool;

public class TokenHostConnectionPoolPartition<CL> {
    private final List<HostConnectionPool<CL>> pools;

    public TokenHostConnectionPoolPartition(List<HostConnectionPool<CL>> pools) {
        this.pools = pools;
    }

    public List<HostConnectionPool<CL>> getPools() {
        return pools;
    }
}
