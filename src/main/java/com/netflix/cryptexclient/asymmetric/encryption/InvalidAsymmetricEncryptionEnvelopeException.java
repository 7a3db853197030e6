/*
 * Signals an asymmetric encryption envelope that could not be ASN.1 encoded or decoded. Its four
 * constructors pass the message and cause straight to GeneralCryptexException.
 */
package com.netflix.cryptexclient.asymmetric.encryption;

import com.netflix.cryptexclient.GeneralCryptexException;

public class InvalidAsymmetricEncryptionEnvelopeException extends GeneralCryptexException {
	private static final long serialVersionUID = 8900495535861486371L;

	public InvalidAsymmetricEncryptionEnvelopeException() {
		super();
	}

	public InvalidAsymmetricEncryptionEnvelopeException(String message) {
		super(message);
	}

	public InvalidAsymmetricEncryptionEnvelopeException(Throwable cause) {
		super(cause);
	}

	public InvalidAsymmetricEncryptionEnvelopeException(String message, Throwable cause) {
		super(message, cause);
	}
}
