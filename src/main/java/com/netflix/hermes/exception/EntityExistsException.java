package com.netflix.hermes.exception;

/**
 * Thrown when an entity already exists
 */
public class EntityExistsException extends Exception
{
    /**
     * Checked exception. Keep this value fixed so instances serialized earlier still deserialize.
     */
    private static final long serialVersionUID = 4864991330770126351L;

    public EntityExistsException(String message)
    {
        super(message);
    }

    /**
     * Creates an exception for this hermes exception
     * @param message descriptive message
     * @param t throwable
     */
    public EntityExistsException(String message, Throwable t)
    {
        // Keeps the cause for reporting.
        super(message, t);
    }
}
