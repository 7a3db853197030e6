package com.netflix.hermes.exception;

/**
 * Thrown for errors on subscribe
 */
public class SubscribeException extends RuntimeException
{
    /**
     * Unchecked, unlike PublishException, which is checked.
     */
    private static final long serialVersionUID = -4947264625835415090L;

    public SubscribeException(String message)
    {
        super(message);
    }

    /**
     * Creates an exception for this hermes exception
     * @param message descriptive message
     * @param t throwable
     */
    public SubscribeException(String message, Throwable t)
    {
        super(message, t);
    }
}
