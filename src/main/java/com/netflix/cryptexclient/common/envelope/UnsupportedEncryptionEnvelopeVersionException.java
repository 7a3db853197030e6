/*
 * Narrower InvalidEnvelopeException for an unsupported envelope version, so a handler catching
 * InvalidEnvelopeException also catches it; the constructors only forward message and cause.
 */
package com.netflix.cryptexclient.common.envelope;

public class UnsupportedEncryptionEnvelopeVersionException extends InvalidEnvelopeException {

	private static final long serialVersionUID = -5976361737540590637L;
	
	public UnsupportedEncryptionEnvelopeVersionException(String msg) {
		super(msg);
	}
	
	public UnsupportedEncryptionEnvelopeVersionException(Throwable cause) {
		super(cause);
	}
	
	public UnsupportedEncryptionEnvelopeVersionException(String msg, Throwable cause) {
		super(msg, cause);
	}
	

}
