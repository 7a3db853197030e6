/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): a failure of a Cassandra call.
 */
package com.netflix.astyanax.connectionpool.exceptions;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
