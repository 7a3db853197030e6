package com.netflix.hermes.exception;

/**
 * This error is thrown when a failure occurs during
 * consumption of data.
 * 
 *
 */
public class DataConsumeException extends DataProcessException {

    /**
     * Fixed so that serialized instances stay readable after this class is changed.
     */
    private static final long serialVersionUID = 8613528608078686788L;

    /**
     * Constructs the exception with the non retryable state and specified message
     * @param message
     *          the message for the exception
     */
    public DataConsumeException(String message) {
        // Defaults to not retryable. A caller that wants a retry must use the two-argument form.
        this(message, false);
    }

    /**
     * Constructs the exception with the specified retry state and message
     * @param message
     *          the message for the exception
     * @param retryable
     *          the retryable state
     */
    public DataConsumeException(String message, boolean retryable) {
        super(message, retryable);
    }

    /**
     * Constructs the exception with the non retryable state, the specified message
     * and root cause
     * @param message
     *          the message for the exception
     * @param t
     *          the root cause of the thrown exception
     */
    public DataConsumeException(String message, Throwable t) {
        // Same non-retryable default as the message-only constructor, and the cause is kept.
        this(message, false, t);
    }

    /**
     * Constructs the exception with the specified retry state, message, and root cause
     * @param message
     *          the message for the exception
     * @param retryable
     *          the retryable state
     * @param t
     *          the root cause of the thrown exception
     */
    public DataConsumeException(String message, boolean retryable, Throwable t) {
        // The base class stores the retry flag, and isRetrable() reads it back. It cannot change
        // after construction.
        super(message, retryable, t);
    }

}
