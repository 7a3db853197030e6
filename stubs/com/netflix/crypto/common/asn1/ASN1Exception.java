/*
 * Stand-in for the crypto library's ASN.1 helper package (com.netflix.crypto.common.asn1), as used by
 * its callers in the crypto client: a checked error of encoding or decoding.
 */
package com.netflix.crypto.common.asn1;

public class ASN1Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public ASN1Exception(String message) {
        super(message);
    }

    public ASN1Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
