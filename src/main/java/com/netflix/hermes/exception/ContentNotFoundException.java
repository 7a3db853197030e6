package com.netflix.hermes.exception;

/** 
 * This exception is thrown when no content  
 * can be fetched
 * 
 */
public class ContentNotFoundException extends Exception {
    
	/**
	 * Checked exception, so callers must catch or declare it. Changing this value breaks reading
	 * of instances serialized earlier.
	 */
	private static final long serialVersionUID = 1814776405131682977L;

	/**
     * Creates an exception for this Hermes exception
     * @param message descriptive message
     */
    public ContentNotFoundException(String message)
    {
        super(message);
    }

    /**
     * Creates an exception for this hermes exception
     * @param message descriptive message
     * @param t throwable
     */
    public ContentNotFoundException(String message, Throwable t)
    {
        // Keeps the cause so its stack trace is reported along with this one.
        super(message, t);
    }
}
