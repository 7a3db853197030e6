/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): a failure of a Cassandra call.
 */
package com.netflix.astyanax.connectionpool.exceptions;

public class InterruptedOperationException extends ConnectionException {
    public InterruptedOperationException(String message) {
        super(message);
    }

    public InterruptedOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
