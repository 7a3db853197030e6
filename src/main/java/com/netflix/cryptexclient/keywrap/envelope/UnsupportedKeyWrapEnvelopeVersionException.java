/*
 * Unchecked error raised by KeyWrapEnvelope.decode when an envelope's leading version byte has no
 * registered handler; the message gives that version as an integer.
 */
package com.netflix.cryptexclient.keywrap.envelope;

import com.netflix.cryptexclient.GeneralCryptexException;

public class UnsupportedKeyWrapEnvelopeVersionException extends GeneralCryptexException {
    private static final long serialVersionUID = 1L;

    public UnsupportedKeyWrapEnvelopeVersionException(String msg) {
        super(msg);
    }

    public UnsupportedKeyWrapEnvelopeVersionException(Throwable cause) {
        super(cause);
    }

    public UnsupportedKeyWrapEnvelopeVersionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
