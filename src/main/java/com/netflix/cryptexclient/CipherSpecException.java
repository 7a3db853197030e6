/*
 * A CryptographyException subtype for cipher spec errors; each constructor passes its message
 * and/or cause to the matching superclass constructor.
 */
package com.netflix.cryptexclient;

public class CipherSpecException extends CryptographyException {
	private static final long serialVersionUID = 1128019367064911076L;

	public CipherSpecException() {
    }

    public CipherSpecException(String message) {
        super(message);
    }

    public CipherSpecException(Throwable cause) {
        super(cause);
    }

    public CipherSpecException(String message, Throwable cause) {
        super(message, cause);
    }
}
