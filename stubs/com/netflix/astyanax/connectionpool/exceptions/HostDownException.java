/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): a failure of a Cassandra call.
 */
package com.netflix.astyanax.connectionpool.exceptions;

public class HostDownException extends ConnectionException {
    public HostDownException(String message) {
        super(message);
    }

    public HostDownException(String message, Throwable cause) {
        super(message, cause);
    }
}
