package com.netflix.hermes.exception;

/**
 * This exception is thrown when clock drift is 
 * detected.
 * 
 */
public class ClockDriftException extends Exception {
    
	/**
	 * Checked exception. Keep this value fixed so instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = 8660399405501121421L;

	/**
     * Creates an exception for this Hermes exception
     * @param message descriptive message
     */
    public ClockDriftException(String message)
    {
        super(message);
    }
}
