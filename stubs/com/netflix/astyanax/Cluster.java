/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): a cluster handle (the code calls nothing on it).
 */
package com.netflix.astyanax;

public interface Cluster {
}
