package com.netflix.geoclient.dao;

import com.netflix.geoclient.GeoClientError;
import com.netflix.geoclient.GeoClientException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * One IPv6 lookup over UDP (version 3 of the query). The query is an AkaDataPacked: the 8-byte
 * header and the address text. The reply echoes the header with the error code in byte 6 and its
 * own length in bytes 4-5, then the address text and a NUL, then name=value records each ended by
 * a NUL, as in the IPv4 reply. A value may list several items separated by commas.
 */
public class AkaData {
    public static final int VERSION = 3;
    private static final int BUFFER_SZ = 1024;
    private static final SecureRandom QUERY_RANDOM = new SecureRandom();

    /**
     * One row per record: the name, then its values.
     */
    public String[][] results;

    public AkaData(String ipAddress, int readTimeoutMs, InetAddress server, int port)
            throws IOException, GeoClientException {
        final byte[] qbuf = new byte[AkaDataPacked.HEADER_SZ + ipAddress.length()];
        final AkaDataPacked query = new AkaDataPacked(qbuf);
        query.setVersion(VERSION);
        query.setFlags((byte) 0);
        query.setQuery(QUERY_RANDOM.nextInt(1 << 17));
        query.setLength(qbuf.length);
        query.setIPAddr(ipAddress);

        final LatencyAwareDatagramSocket socket = new LatencyAwareDatagramSocket(new DatagramSocket());
        try {
            socket.setSoTimeout(readTimeoutMs);
            socket.send(new DatagramPacket(qbuf, qbuf.length, server, port));
            final DatagramPacket reply = new DatagramPacket(new byte[BUFFER_SZ], BUFFER_SZ);
            socket.receive(reply);
            results = parse_data(reply.getData(), reply.getLength(), query);
        } finally {
            socket.close();
        }
    }

    /**
     * Checks the reply against its query (version, query number, address, length field) and its
     * error code (only RC_OK and RC_DEFAULT pass), then splits the records.
     */
    public static String[][] parse_data(byte[] data, int len, AkaDataPacked query) throws GeoClientException {
        final String address = query.getIPAddr();
        final int bodyStart = AkaDataPacked.HEADER_SZ + address.length() + 1;
        if (len < bodyStart) {
            throw new GeoClientException(GeoClientError.CORRUPTION_IN_RESPONSE, "Reply too short");
        }
        final AkaDataPacked reply = new AkaDataPacked(data);
        if (reply.getErrCode() != GeoClientDaoUdpImpl.RC_OK && reply.getErrCode() != GeoClientDaoUdpImpl.RC_DEFAULT) {
            throw new GeoClientException(GeoClientError.VENDOR_ERROR, "rc=" + reply.getErrCode());
        }
        if (reply.getVersion() != query.getVersion() || reply.getQuery() != query.getQuery()
                || reply.getLength() != len
                || !address.equals(new String(data, AkaDataPacked.HEADER_SZ, address.length(), StandardCharsets.US_ASCII))
                || data[bodyStart - 1] != 0) {
            throw new GeoClientException(GeoClientError.CORRUPTION_IN_RESPONSE);
        }

        final List<String[]> rows = new ArrayList<String[]>();
        int offset = bodyStart;
        while (offset < len) {
            int end = offset;
            while (end < len && data[end] != 0) {
                end++;
            }
            if (end == len) {
                throw new GeoClientException(GeoClientError.CORRUPTION_IN_RESPONSE, "Couldn't find attribute value");
            }
            final String record = new String(data, offset, end - offset, StandardCharsets.US_ASCII);
            final int eq = record.indexOf('=');
            if (eq <= 0) {
                throw new GeoClientException(GeoClientError.CORRUPTION_IN_RESPONSE, "Couldn't find attribute name");
            }
            final List<String> row = new ArrayList<String>();
            row.add(record.substring(0, eq));
            for (String value : record.substring(eq + 1).split(",")) {
                if (value.length() > 0) {
                    row.add(value);
                }
            }
            rows.add(row.toArray(new String[row.size()]));
            offset = end + 1;
        }
        return rows.toArray(new String[rows.size()][]);
    }
}
