/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): a failure of a Cassandra call.
 */
package com.netflix.astyanax.connectionpool.exceptions;

public class NoAvailableHostsException extends ConnectionException {
    public NoAvailableHostsException(String message) {
        super(message);
    }

    public NoAvailableHostsException(String message, Throwable cause) {
        super(message, cause);
    }
}
