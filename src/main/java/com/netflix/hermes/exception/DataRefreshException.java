package com.netflix.hermes.exception;

/**
 * Errors occurs in data refresh service 
 * 
 *
 */
public class DataRefreshException extends Exception {

    /**
     * Checked exception. The serial value must stay fixed for instances serialized earlier to
     * deserialize.
     */
    private static final long serialVersionUID = -2700420212258912775L;

    /**
     * @param message descriptive message
     */
    public DataRefreshException(String message)
    {
        super(message);
    }

    /**
     * @param message descriptive message
     * @param t throwable
     */
    public DataRefreshException(String message, Throwable t)
    {
        // Keeps the cause so its stack trace is reported along with this one.
        super(message, t);
    }
}
