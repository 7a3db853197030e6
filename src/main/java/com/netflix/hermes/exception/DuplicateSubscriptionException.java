package com.netflix.hermes.exception;

/**
 * Thrown for a duplicate subscription
 */
public class DuplicateSubscriptionException extends RuntimeException
{
    /**
     * Unchecked, unlike most exceptions in this package, so callers are not forced to catch or
     * declare it.
     */
    private static final long serialVersionUID = -8993317225185366725L;

    public DuplicateSubscriptionException(String message)
    {
        super(message);
    }

    /**
     * Creates an exception for this hermes exception
     * @param message descriptive message
     * @param t throwable
     */
    public DuplicateSubscriptionException(String message, Throwable t)
    {
        super(message, t);
    }
}
