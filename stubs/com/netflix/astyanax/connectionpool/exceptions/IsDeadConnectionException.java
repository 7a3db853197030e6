/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): a failure of a Cassandra call.
 */
package com.netflix.astyanax.connectionpool.exceptions;

public class IsDeadConnectionException extends ConnectionException {
    public IsDeadConnectionException(String message) {
        super(message);
    }

    public IsDeadConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
