/*
 * Stand-in for the crypto library's ASN.1 helper package: an unsigned 32-bit value (e.g. a CRC32),
 * written as four bytes big-endian. An int is taken as its 32 bits.
 */
package com.netflix.crypto.common.asn1;

public class UInt32 {
    private final long value;

    public UInt32(long value) {
        this.value = value & 0xFFFFFFFFL;
    }

    public UInt32(int value) {
        this(value & 0xFFFFFFFFL);
    }

    public UInt32(UInt32 other) {
        this(other.value);
    }

    public int toInt() {
        return (int) value;
    }

    public long toLong() {
        return value;
    }

    public void encode(Buffer out) throws ASN1Exception {
        out.put(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UInt32 && ((UInt32) o).value == value;
    }

    @Override
    public int hashCode() {
        return (int) value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
