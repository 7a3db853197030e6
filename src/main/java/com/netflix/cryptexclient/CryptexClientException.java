package com.netflix.cryptexclient;

/**
 * 
 * The <code>CryptexClientException</code> is a unified exception class for all crypto errors thrown by the client.
 */
public class CryptexClientException extends Exception {
	
	private static final long serialVersionUID = 6885760972093184521L;
	private CryptexClientErrorType error;

	/**
	 * Construct a crypto client exception with a message and an underlying cause.
	 * @param error
	 *            an ID for the error type.
	 * @param msg
	 *            the audit message loaded from the resource bundle
	 * @param cause
	 *            the underlying {@code Throwable} cause (if there is any)
	 */
	public CryptexClientException(CryptexClientErrorType error, String msg, Throwable cause) {
		super(msg, cause);
		this.error = error;
	}

	/**
	 * Construct a crypto client exception with a message.
	 * @param error
	 *            an ID for the error type.
	 * @param msg
	 *            the audit message loaded from the resource bundle
	 */
	public CryptexClientException(CryptexClientErrorType error, String msg) {
		super(msg);
		this.error = error;
	}

	/**
	 * @return the error type of this exception object.
	 */
	public CryptexClientErrorType getError() {
		return error;
	}
	

}
