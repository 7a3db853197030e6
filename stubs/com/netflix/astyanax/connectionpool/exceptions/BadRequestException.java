/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): a failure of a Cassandra call.
 */
package com.netflix.astyanax.connectionpool.exceptions;

public class BadRequestException extends ConnectionException {
    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
