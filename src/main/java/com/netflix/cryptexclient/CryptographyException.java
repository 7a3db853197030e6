package com.netflix.cryptexclient;

/**
 * Base of the errors raised while performing a cryptographic operation.
 */
public class CryptographyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CryptographyException() {
    }

    public CryptographyException(String message) {
        super(message);
    }

    public CryptographyException(Throwable cause) {
        super(cause);
    }

    public CryptographyException(String message, Throwable cause) {
        super(message, cause);
    }
}
