package com.netflix.hermes.exception;

/**
 * This error is thrown when a failure occurs during
 * processing of data in a filter.
 * 
 *
 */
public class FilterException extends DataProcessException {

    /**
     * Fixed so that serialized instances stay readable after this class is changed.
     */
    private static final long serialVersionUID = -698569817188002849L;

    /**
     * Constructs the exception with the non retryable state and specified message
     * @param message
     *          The message for the exception
     */
    public FilterException(String message) {
        // Defaults to not retryable. A caller that wants a retry must use the two-argument form.
        this(message, false);
    }

    /**
     * Constructs the exception with the specified retry state and message
     * @param message
     *          The message for the exception
     * @param retryable
     *          The retryable state
     */
    public FilterException(String message, boolean retryable) {
        super(message, retryable);
    }

    /**
     * Constructs the exception with the non retryable state, specified message,
     * and root cause
     * @param message
     *          The message for the exception
     * @param t
     *          The root cause of the thrown exception
     */
    public FilterException(String message, Throwable t) {
        // Same non-retryable default as the message-only constructor, and the cause is kept.
        this(message, false, t);
    }

    /**
     * Constructs the exception with the specified retry state, message, and
     * root cause
     * @param message
     *          The message for the exception
     * @param retryable
     *          The retryable state
     * @param t
     *          The root cause of the thrown exception
     */
    public FilterException(String message, boolean retryable, Throwable t) {
        // The base class stores the flag, and isRetrable() exposes it.
        super(message, retryable, t);
    }

}
