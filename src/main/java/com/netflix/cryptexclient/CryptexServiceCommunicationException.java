/*
 * Unchecked exception under GeneralCryptexException, so catching that type also catches this one;
 * its four constructors only forward message and cause.
 */
package com.netflix.cryptexclient;

public class CryptexServiceCommunicationException extends GeneralCryptexException {
	private static final long serialVersionUID = -561353770386926765L;

	public CryptexServiceCommunicationException() {
		super();
	}

	public CryptexServiceCommunicationException(String message) {
		super( message );
	}

	public CryptexServiceCommunicationException(Throwable cause) {
		super( cause );
	}

	public CryptexServiceCommunicationException(String message, Throwable cause) {
		super( message, cause );
	}

}
