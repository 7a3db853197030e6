/*
 * Holds a pair of non-empty ticket byte arrays and converts them to and from a byte encoding of
 * two consecutive ASN.1 octet strings, the kpe ticket first and the kph ticket second. fromEncoded
 * reads the two strings in the same order that toEncoded writes them, so the output of toEncoded
 * can be read back by fromEncoded.
 */
package com.netflix.cryptexclient.wsclient.domain;

import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.crypto.common.asn1.Buffer;
import com.netflix.crypto.common.asn1.OctetString;

public class CacheablePSKTicket {

    private final byte[] kpeTicket;
    private final byte[] kphTicket;

    public CacheablePSKTicket(final byte[] kpeTicket, final byte[] kphTicket) {
        // Both arrays must be non-null and non-empty, so the getters and toEncoded always have
        // ticket bytes to work with; the arrays are kept by reference, not copied.
        if ((kpeTicket == null) || (kpeTicket.length == 0) || (kphTicket == null) || (kphTicket.length == 0)) {
            throw new IllegalArgumentException("PSK Ticket cannot except empty arguments");
        }
        this.kpeTicket = kpeTicket;
        this.kphTicket = kphTicket;
    }

    public static CacheablePSKTicket fromEncoded(final byte[] encoded) throws ASN1Exception {
        final Buffer decodingBuffer = new Buffer(encoded);
        // The first decoded octet string becomes the kpe ticket and the second the kph ticket,
        // matching the put order in toEncoded; a decoded empty octet string fails the
        // constructor's check with IllegalArgumentException.
        return new CacheablePSKTicket(decodingBuffer.nextOctetString().toByteArray(), decodingBuffer.nextOctetString()
                .toByteArray());
    }

    public byte[] toEncoded() throws ASN1Exception {
        final Buffer encodingBuffer = new Buffer();
        encodingBuffer.put(new OctetString(kpeTicket));
        encodingBuffer.put(new OctetString(kphTicket));
        return encodingBuffer.toByteArray();
    }

    public byte[] getKPETicket() {
        return kpeTicket;
    }

    public byte[] getKPHTicket() {
        return kphTicket;
    }
}
