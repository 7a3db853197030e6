package com.netflix.hermes.exception;

/**
 * Thrown by a listener that fails to handle its event
 */
public class ListenerException extends Exception
{
    private static final long serialVersionUID = 2740582960284425315L;

    public ListenerException(String message)
    {
        super(message);
    }

    public ListenerException(String message, Throwable t)
    {
        super(message, t);
    }
}
