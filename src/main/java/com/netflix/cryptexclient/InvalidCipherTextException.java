package com.netflix.cryptexclient;

/**
 * Indicates that the exception that the Cryptex service caught that the given
 * cipher text is also invalid.
 */
public class InvalidCipherTextException extends CryptographyException {

	private static final long serialVersionUID = -531222675911932191L;

	/**
	 * Unchecked: LocalCustomerTokenCipherSupportImpl throws it from methods whose signatures
	 * declare nothing.
	 */
	public InvalidCipherTextException() {
		super();
	}

	public InvalidCipherTextException(String message) {
		super( message );
	}

	public InvalidCipherTextException(Throwable cause) {
		super( cause );
	}

	public InvalidCipherTextException(String message, Throwable cause) {
		super( message, cause );
	}

}
