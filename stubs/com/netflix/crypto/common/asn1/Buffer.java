/*
 * Stand-in for the crypto library's ASN.1 helper package: a byte buffer that is written with put(...)
 * and read in order with next...(). Integers are big-endian; an octet string has a DER-style length
 * (one byte below 128, else 0x80|n and n length bytes). The legacy encode always writes the long form
 * with four length bytes; the reader takes both forms.
 */
package com.netflix.crypto.common.asn1;

import java.util.Arrays;

/**
 * One array is written at count and read at pos. ensure at least doubles it when full, and reading
 * past count throws ASN1Exception.
 */
public class Buffer {
    private byte[] data;
    private int count;
    private int pos;

    public Buffer() {
        this.data = new byte[64];
    }

    public Buffer(byte[] data) {
        this.data = data.clone();
        this.count = data.length;
    }

    public void put(UInt8 v) throws ASN1Exception {
        write(v.toInt());
    }

    public void put(UInt16 v) throws ASN1Exception {
        write(v.toInt() >> 8);
        write(v.toInt());
    }

    public void put(UInt32 v) throws ASN1Exception {
        long l = v.toLong();
        for (int shift = 24; shift >= 0; shift -= 8) {
            write((int) (l >> shift));
        }
    }

    public void put(OctetString v) throws ASN1Exception {
        int len = v.length();
        if (len < 0x80) {
            write(len);
        } else {
            // Example: length 300 needs two bytes, written 0x82 0x01 0x2C.
            int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
            writeLongLength(len, n);
        }
        put(v.toByteArray());
    }

    public void putWithLegacyEncode(OctetString v) throws ASN1Exception {
        writeLongLength(v.length(), 4);
        put(v.toByteArray());
    }

    public void put(byte[] raw) throws ASN1Exception {
        ensure(raw.length);
        System.arraycopy(raw, 0, data, count, raw.length);
        count += raw.length;
    }

    public UInt8 nextUInt8() throws ASN1Exception {
        return new UInt8(read());
    }

    public UInt16 nextUInt16() throws ASN1Exception {
        return new UInt16((read() << 8) | read());
    }

    public UInt32 nextUInt32() throws ASN1Exception {
        long l = 0;
        for (int i = 0; i < 4; i++) {
            l = (l << 8) | read();
        }
        return new UInt32(l);
    }

    public OctetString nextOctetString() throws ASN1Exception {
        int len = read();
        if (len >= 0x80) {
            int n = len & 0x7F;
            if (n == 0 || n > 4) {
                throw new ASN1Exception("Bad octet string length form: " + n + " length bytes");
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | read();
            }
            // Four length bytes can overflow int to a negative value, which is refused here.
            if (len < 0) {
                throw new ASN1Exception("Bad octet string length");
            }
        }
        if (len > available()) {
            throw new ASN1Exception("Octet string of " + len + " bytes, only " + available() + " left");
        }
        byte[] b = new byte[len];
        System.arraycopy(data, pos, b, 0, len);
        pos += len;
        return new OctetString(b);
    }

    /** Bytes in the buffer (given or written). */
    public int size() {
        return count;
    }

    /** Bytes not read yet. */
    public int available() {
        return count - pos;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, count);
    }

    private void writeLongLength(int len, int n) throws ASN1Exception {
        write(0x80 | n);
        for (int shift = (n - 1) * 8; shift >= 0; shift -= 8) {
            write(len >> shift);
        }
    }

    private void write(int b) {
        ensure(1);
        data[count++] = (byte) b;
    }

    private void ensure(int more) {
        if (count + more > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, count + more));
        }
    }

    private int read() throws ASN1Exception {
        if (pos >= count) {
            throw new ASN1Exception("End of buffer");
        }
        return data[pos++] & 0xFF;
    }
}
