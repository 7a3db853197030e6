/*
 * Unchecked exception for envelope data that cannot be accepted; the constructors pass message and
 * cause straight to RuntimeException.
 */
package com.netflix.cryptexclient.common.envelope;

public class InvalidEnvelopeException extends RuntimeException {

	private static final long serialVersionUID = -6905032511339196767L;

	public InvalidEnvelopeException(String msg) {
		super(msg);
	}

	public InvalidEnvelopeException(Throwable cause) {
		super(cause);
	}
	
	public InvalidEnvelopeException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
