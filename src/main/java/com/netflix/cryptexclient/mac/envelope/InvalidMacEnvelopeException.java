/*
 * Thrown for malformed MAC envelopes; as an ASN1Exception subtype, handlers for ASN1Exception also
 * catch it.
 */
package com.netflix.cryptexclient.mac.envelope;

import com.netflix.crypto.common.asn1.ASN1Exception;

/**
 * Signifies problems parsing MAC envelope.
 *
 */
public class InvalidMacEnvelopeException extends ASN1Exception {
    private static final long serialVersionUID = -5907234290958324534L;
    
    public InvalidMacEnvelopeException(final String msg) {
        super(msg);
    }
    
    /**
     * Keeps the underlying cause of the envelope failure.
     */
    public InvalidMacEnvelopeException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
