/*
 * Stand-in for the crypto library's ASN.1 helper package: a byte string, written length-prefixed.
 */
package com.netflix.crypto.common.asn1;

public class OctetString {
    private final byte[] bytes;

    public OctetString(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("bytes");
        }
        this.bytes = bytes.clone();
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    public int length() {
        return bytes.length;
    }
}
