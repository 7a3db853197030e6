package com.netflix.hermes.exception;

/**
 * Thrown for errors on publish
 */
public class PublishException extends Exception
{
    /**
     * Checked exception, unlike SubscribeException, which is unchecked.
     */
    private static final long serialVersionUID = -5343951078554286174L;

    public PublishException(String message)
    {
        super(message);
    }

    /**
     * Creates an exception for this hermes exception
     * @param message descriptive message
     * @param t throwable
     */
    public PublishException(String message, Throwable t)
    {
        super(message, t);
    }
}
