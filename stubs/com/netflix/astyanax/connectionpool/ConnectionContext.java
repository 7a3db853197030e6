/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): state carried by one operation's execution.
 */
package com.netflix.astyanax.connectionpool;

public interface ConnectionContext {
}
