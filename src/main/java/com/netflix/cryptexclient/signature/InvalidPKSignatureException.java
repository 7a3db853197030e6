/*
 * Unchecked exception for signature envelopes that cannot be encoded or decoded: the processor
 * wraps ASN.1 errors in it, and each envelope format throws it when a checksum or environment
 * check fails.
 */
package com.netflix.cryptexclient.signature;

import com.netflix.cryptexclient.GeneralCryptexException;

public class InvalidPKSignatureException extends GeneralCryptexException {

    private static final long serialVersionUID = 6023751016240655659L;

    public InvalidPKSignatureException() {
        super();
    }

    public InvalidPKSignatureException(String message) {
        super(message);
    }

    public InvalidPKSignatureException(Throwable cause) {
        super(cause);
    }

    public InvalidPKSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
