/*
 * Checked exception for MAC failures; the two-argument form keeps an underlying cause, such as a
 * stream IOException.
 */
package com.netflix.cryptexclient.mac;

/**
 * An exception thrown by MAC engine.
 * 
 */
public class MacException extends Exception {
    private static final long serialVersionUID = 7913195202164039009L;

    public MacException(final String msg) {
        super(msg);
    }

    public MacException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
