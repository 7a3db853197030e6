/*
 * Checked exception for failures while applying updates; visitor methods declare it, and it
 * carries a message, a cause or both.
 */
package com.netflix.membership.subscriber.model.updates;

public class UpdatesException extends Exception {

	private static final long serialVersionUID = 6121087936737118823L;

	public UpdatesException(String message) {
		super(message);
	}

	public UpdatesException(Throwable cause) {
		super(cause);
	}

	public UpdatesException(String message, Throwable cause) {
		super(message, cause);
	}

	
}
