package com.netflix.hermes.exception;

/**
 * Thrown when a repository holds no entity for the given pointer
 */
public class EntityNotFoundException extends Exception
{
    private static final long serialVersionUID = -2305170562766834371L;

    public EntityNotFoundException(String message)
    {
        super(message);
    }

    public EntityNotFoundException(String message, Throwable t)
    {
        super(message, t);
    }
}
