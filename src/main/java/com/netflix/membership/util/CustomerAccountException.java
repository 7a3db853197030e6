/*
 * Checked exception raised when building, fingerprinting or serializing a CustomerAccountEntry
 * fails.
 */
package com.netflix.membership.util;

public class CustomerAccountException extends Exception {

	public CustomerAccountException(String message) {
		super(message);
	}

	public CustomerAccountException(Throwable cause) {
		super(cause);
	}

	public CustomerAccountException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
