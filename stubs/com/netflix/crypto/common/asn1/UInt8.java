/*
 * Stand-in for the crypto library's ASN.1 helper package: an unsigned 8-bit value, written as one byte.
 */
package com.netflix.crypto.common.asn1;

public class UInt8 {
    private final int value;

    public UInt8(int value) {
        if (value < 0 || value > 0xFF) {
            throw new IllegalArgumentException("UInt8 out of range: " + value);
        }
        this.value = value;
    }

    public UInt8(UInt8 other) {
        this(other.value);
    }

    public int toInt() {
        return value;
    }

    public short toShort() {
        return (short) value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UInt8 && ((UInt8) o).value == value;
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
