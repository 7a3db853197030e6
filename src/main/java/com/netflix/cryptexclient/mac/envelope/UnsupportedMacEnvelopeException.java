package com.netflix.cryptexclient.mac.envelope;

/**
 * @see InvalidMacEnvelopeException
 * 
 */
public class UnsupportedMacEnvelopeException extends InvalidMacEnvelopeException {

    /** Serial version UID. */
    private static final long serialVersionUID = 6705198693720711642L;

    /**
     * Base constructor for this exception.
     * 
     * @param msg
     *            The message string.
     */
    public UnsupportedMacEnvelopeException(String msg) {
        // Subclass of InvalidMacEnvelopeException, so handlers for that type also catch this one.
        super(msg);
    }

    /**
     * Standard constructor with cause parameter included.
     * 
     * @param msg
     *            The message string.
     * @param cause
     *            The originating exception.
     */
    public UnsupportedMacEnvelopeException(String msg, Throwable cause) {
        // Keeps the cause so the underlying failure stays in the stack trace.
        super(msg, cause);
    }

}
