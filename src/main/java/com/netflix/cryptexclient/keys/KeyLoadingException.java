package com.netflix.cryptexclient.keys;

/**
 * Thrown by an {@link IKeyLoader} when the keys can't be loaded.
 */
public class KeyLoadingException extends Exception {
    private static final long serialVersionUID = 1L;

    public KeyLoadingException(String message) {
        super(message);
    }

    public KeyLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
