/*
 * Unchecked base exception extending RuntimeException, so callers need not declare it; its
 * constructors only forward to RuntimeException.
 */
package com.netflix.cryptexclient;

public class GeneralCryptexException extends RuntimeException {

	private static final long serialVersionUID = 5469410946709015983L;
	
	public GeneralCryptexException() {
		super();
	}

	public GeneralCryptexException(String message) {
		super( message );
	}

	public GeneralCryptexException(Throwable cause) {
		super( cause );
	}

	public GeneralCryptexException(String message, Throwable cause) {
		super( message, cause );
	}

}
