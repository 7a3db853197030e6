/*
 * Unchecked exception thrown by PKSignatureEnvelope.decode when an envelope's first byte matches
 * no registered format version. It has only message and cause constructors, with no no-argument
 * form.
 */
package com.netflix.cryptexclient.signature.envelope;

import com.netflix.cryptexclient.GeneralCryptexException;

public class UnsupportedPKSignaturedEnvelopeVersionException extends GeneralCryptexException {

    private static final long serialVersionUID = -8621974313694013943L;

    public UnsupportedPKSignaturedEnvelopeVersionException(String msg) {
        super(msg);
    }

    public UnsupportedPKSignaturedEnvelopeVersionException(Throwable cause) {
        super(cause);
    }

    public UnsupportedPKSignaturedEnvelopeVersionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
