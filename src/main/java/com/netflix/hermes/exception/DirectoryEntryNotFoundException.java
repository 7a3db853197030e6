package com.netflix.hermes.exception;

/**
 * This exception is thrown when no directory entry  
 * can be found in directory
 * 
 */
public class DirectoryEntryNotFoundException extends Exception {
    
	/**
	 * Checked exception. Keep this value fixed so instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = -8693090465720774495L;

	/**
     * Creates an exception for this Hermes exception
     * @param message descriptive message
     */
    public DirectoryEntryNotFoundException(String message)
    {
        super(message);
    }

    /**
     * Creates an exception for this hermes exception
     * @param message descriptive message
     * @param t throwable
     */
    public DirectoryEntryNotFoundException(String message, Throwable t)
    {
        // Keeps the cause so its stack trace is reported along with this one.
        super(message, t);
    }
}
