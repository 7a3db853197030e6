/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): token ranges and the pools serving them.
 */
package com.netflix.astyanax.connectionpool.impl;

import java.util.Map;

public class Topology<CL> {
    private final Map<String, TokenHostConnectionPoolPartition<CL>> partitions;

    public Topology(Map<String, TokenHostConnectionPoolPartition<CL>> partitions) {
        this.partitions = partitions;
    }

    public Map<String, TokenHostConnectionPoolPartition<CL>> getPartitions() {
        return partitions;
    }
}
