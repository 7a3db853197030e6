package com.netflix.niws.client.ssl.factory;

/**
 * A key store or trust store could not be read, or no SSL context could be made from them.
 */
public class ClientSslSocketFactoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClientSslSocketFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
