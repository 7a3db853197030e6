/*
 * Connection exception that carries only a message, with no cause or host.
 */
package com.netflix.cassandra;

import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

public class MonkeyException extends ConnectionException {

    public MonkeyException(String message) {
        super(message);
    }

}
