package com.netflix.hermes.exception;

/**
 * This error is thrown when a failure occurs during
 * decoding of data.
 * 
 *
 */
public class DecodeException extends DataProcessException {

    /**
     * Fixed so that serialized instances stay readable after this class is changed.
     */
    private static final long serialVersionUID = -2434546402666206757L;

    /**
     * Constructs the exception with the non retryable state and the specified message
     * @param message
     *          The message for this exception
     */
    public DecodeException(String message) {
        // Defaults to not retryable. Pass true through the two-argument form when the decode may
        // succeed on a later attempt.
        this(message, false);
    }

    /**
     * Constructs the exception with the specified retry state and message
     * @param message
     *          The message for this exception
     * @param retryable
     *          The retryable state
     */
    public DecodeException(String message, boolean retryable) {
        super(message, retryable);
    }

    /**
     * Constructs the exception with the non retryable state, the specified message,
     * and the root cause
     * @param message
     *          The message for this exception
     * @param t
     *          The root cause of the thrown exception
     */
    public DecodeException(String message, Throwable t) {
        // Same non-retryable default as the message-only constructor, and the cause is kept.
        this(message, false, t);
    }

    /**
     * Constructs the exception with the specified retry state, message, and root cause
     * @param message
     *          The message for this exception
     * @param retryable
     *          The retryable state
     * @param t
     *          The root cause of the thrown exception
     */
    public DecodeException(String message, boolean retryable, Throwable t) {
        // The base class stores the flag, and isRetrable() exposes it.
        super(message, retryable, t);
    }

}
