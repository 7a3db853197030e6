/*
 * Exception type under CryptographyException; its four constructors only forward message and cause
 * and add no state.
 */
package com.netflix.cryptexclient;

public class InvalidEncryptionKeyException extends CryptographyException {

	private static final long serialVersionUID = -8052775388801051694L;

	public InvalidEncryptionKeyException() {
		super();
	}

	public InvalidEncryptionKeyException(String message) {
		super( message );
	}

	public InvalidEncryptionKeyException(Throwable cause) {
		super( cause );
	}

	public InvalidEncryptionKeyException(String message, Throwable cause) {
		super( message, cause );
	}

}
