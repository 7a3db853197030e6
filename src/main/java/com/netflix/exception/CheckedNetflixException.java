/*
 * Checked exception base that hands each constructor's message and cause straight to Exception;
 * NoSuchObjectException builds on it.
 */
package com.netflix.exception;

public class CheckedNetflixException extends Exception {
	public CheckedNetflixException() {
		super();
	}

	public CheckedNetflixException(String message) {
		super(message);
	}

	public CheckedNetflixException(String message, Throwable cause) {
		super(message, cause);
	}

	public CheckedNetflixException(Throwable cause) {
		super(cause);
	}
}
