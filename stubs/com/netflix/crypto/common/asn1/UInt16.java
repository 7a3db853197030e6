/*
 * Stand-in for the crypto library's ASN.1 helper package: an unsigned 16-bit value, written as two
 * bytes big-endian. -1 is taken too (legacy envelopes use it for "no key id") and is written as 0xFFFF.
 */
package com.netflix.crypto.common.asn1;

public class UInt16 {
    private final int value;

    public UInt16(int value) {
        if (value < -1 || value > 0xFFFF) {
            throw new IllegalArgumentException("UInt16 out of range: " + value);
        }
        this.value = value;
    }

    public UInt16(UInt16 other) {
        this(other.value);
    }

    public int toInt() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UInt16 && ((UInt16) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
