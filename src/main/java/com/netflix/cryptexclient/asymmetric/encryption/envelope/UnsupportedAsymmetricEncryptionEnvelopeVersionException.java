/*
 * Signals an envelope whose leading version byte matches no registered envelope format. It passes
 * a message, a cause or both on to GeneralCryptexException.
 */
package com.netflix.cryptexclient.asymmetric.encryption.envelope;

import com.netflix.cryptexclient.GeneralCryptexException;

/**
 * Thrown when trying to decode an envelope version that is not supported
 *
 */
public class UnsupportedAsymmetricEncryptionEnvelopeVersionException extends GeneralCryptexException {
	private static final long serialVersionUID = 4028338766095674211L;

	public UnsupportedAsymmetricEncryptionEnvelopeVersionException(String msg) {
		super(msg);
	}
	
	/**
	 * Takes only an underlying failure as the cause.
	 */
	public UnsupportedAsymmetricEncryptionEnvelopeVersionException(Throwable cause) {
		super(cause);
	}
	
	public UnsupportedAsymmetricEncryptionEnvelopeVersionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
