package com.netflix.cryptexclient;

/**
 * Thrown when the caller may not use a key: a hardware-module session or its credentials failed,
 * or the crypto service refused the caller.
 */
public class InsufficientPrivilegeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InsufficientPrivilegeException(String message) {
        super(message);
    }

    public InsufficientPrivilegeException(String message, Throwable cause) {
        super(message, cause);
    }
}
