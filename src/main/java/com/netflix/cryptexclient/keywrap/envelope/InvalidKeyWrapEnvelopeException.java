/*
 * Unchecked error for envelopes that cannot be built or read: ASN.1 encode or decode failures, and
 * an environment id that differs from the running environment.
 */
package com.netflix.cryptexclient.keywrap.envelope;

import com.netflix.cryptexclient.GeneralCryptexException;

public class InvalidKeyWrapEnvelopeException extends GeneralCryptexException {
    private static final long serialVersionUID = 1L;

    public InvalidKeyWrapEnvelopeException() {}

    public InvalidKeyWrapEnvelopeException(String msg) {
        super(msg);
    }

    public InvalidKeyWrapEnvelopeException(Throwable cause) {
        super(cause);
    }

    public InvalidKeyWrapEnvelopeException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
