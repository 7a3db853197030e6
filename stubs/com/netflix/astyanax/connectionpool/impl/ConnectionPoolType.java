/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): the kinds of connection pool.
 */
package com.netflix.astyanax.connectionpool.impl;

public enum ConnectionPoolType {
    TOKEN_AWARE, ROUND_ROBIN, BAG
}
