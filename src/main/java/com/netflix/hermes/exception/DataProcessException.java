package com.netflix.hermes.exception;

/**
 * Exception base for errors during data processing
 * 
 *
 */
abstract class DataProcessException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Set once at construction by the subclass and never changed afterwards.
	 */
	private final boolean retryable;
	
	/**
	 * The class is package-private and this constructor is protected, so only subclasses in this
	 * package create it.
	 */
	protected DataProcessException(String message, boolean retryable) {
		super(message);
		this.retryable = retryable;
	}
	
	protected DataProcessException(String message, boolean retryable, Throwable t) {
        super(message, t);
        this.retryable = retryable;
    }

	/**
	 * Whether the exception is retryable
	 * @return The retryable state of the exception
	 */
	public boolean isRetrable() {
		// This flag is all a caller has to decide whether to retry.
		return retryable;
	}
}
