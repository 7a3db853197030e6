/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): consistency levels (the in-memory keyspace has one replica, so all act alike).
 */
package com.netflix.astyanax.model;

public enum ConsistencyLevel {
    CL_ONE, CL_QUORUM, CL_ALL, CL_ANY, CL_EACH_QUORUM, CL_LOCAL_QUORUM, CL_TWO, CL_THREE
}
