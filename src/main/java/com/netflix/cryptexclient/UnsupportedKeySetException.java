/*
 * Unchecked exception under GeneralCryptexException. LocalCustomerTokenCipherSupportImpl throws it
 * when the key manager has no key definition for the context's key set.
 */
package com.netflix.cryptexclient;

public class UnsupportedKeySetException extends GeneralCryptexException {

	private static final long serialVersionUID = -6749782782401852166L;

	public UnsupportedKeySetException() {
		super();
	}

	public UnsupportedKeySetException(String message) {
		super( message );
	}

	public UnsupportedKeySetException(Throwable cause) {
		super( cause );
	}

	public UnsupportedKeySetException(String message, Throwable cause) {
		super( message, cause );
	}

}
