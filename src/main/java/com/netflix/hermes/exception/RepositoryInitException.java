package com.netflix.hermes.exception;

/**
 * RepositoryInitException is thrown when the repository layer
 * can't be initialized
 * 
 *
 */
public class RepositoryInitException extends RuntimeException
{
    /**
     * Unchecked, so an initialization failure propagates without being declared along the way.
     */
    private static final long serialVersionUID = 5461010137027302997L;

    /**
     * Creates an exception for this Hermes exception
     * @param message descriptive message
     */
    public RepositoryInitException(String message)
    {
        super(message);
    }

    /**
     * Creates an exception for this hermes exception
     * @param message descriptive message
     * @param t throwable
     */
    public RepositoryInitException(String message, Throwable t)
    {
        super(message, t);
    }
}
