/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): how the nodes of a cluster are found.
 */
package com.netflix.astyanax.connectionpool;

public enum NodeDiscoveryType {
    NONE, RING_DESCRIBE, DISCOVERY_SERVICE, TOKEN_AWARE
}
