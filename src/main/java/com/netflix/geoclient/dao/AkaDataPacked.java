package com.netflix.geoclient.dao;

import java.nio.charset.StandardCharsets;

/**
 * The packed form of an IPv6 lookup query, written straight into the wrapped array d. Layout:
 * byte 0 version, 1 flags, 2-3 query number, 4-5 length, 6 error code (in replies), 7 unused,
 * then the address as text from byte 8. 16-bit fields are big-endian, as in the IPv4 header of
 * GeoClientDaoUdpImpl.HeaderData.
 */
public class AkaDataPacked {
    public static final int HEADER_SZ = 8;

    public final byte[] d;

    public AkaDataPacked(byte[] d) {
        this.d = d;
    }

    public void setVersion(int version) {
        d[0] = (byte) version;
    }

    public void setFlags(byte flags) {
        d[1] = flags;
    }

    /**
     * Keeps the low 16 bits.
     */
    public void setQuery(int query) {
        set16(2, query);
    }

    public void setLength(int length) {
        set16(4, length);
    }

    public void setIPAddr(String ipAddress) {
        byte[] text = ipAddress.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, d, HEADER_SZ, text.length);
    }

    public int getVersion() {
        return d[0];
    }

    public int getQuery() {
        return get16(2);
    }

    public int getLength() {
        return get16(4);
    }

    public int getErrCode() {
        return d[6];
    }

    public String getIPAddr() {
        return new String(d, HEADER_SZ, d.length - HEADER_SZ, StandardCharsets.US_ASCII);
    }

    private int get16(int offset) {
        return ((d[offset] & 0xFF) << 8) | (d[offset + 1] & 0xFF);
    }

    private void set16(int offset, int value) {
        d[offset] = (byte) ((value >>> 8) & 0xFF);
        d[offset + 1] = (byte) (value & 0xFF);
    }
}
