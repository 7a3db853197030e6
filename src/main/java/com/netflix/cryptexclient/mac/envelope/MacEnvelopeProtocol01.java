/*
 * Reads and writes version-1 MAC envelopes: key id, key version, MAC spec id, MAC bytes and a
 * CRC32. Loading the class registers its single instance with MacEnvelopeProtocol. encode writes
 * the type id, version, the four fields and the stored CRC. decode starts reading at the key id,
 * so the caller must already have consumed the type id and version. decode then rebuilds the
 * envelope and rejects it if the envelope's CRC differs from the one read.
 */
package com.netflix.cryptexclient.mac.envelope;

import com.netflix.cryptexclient.util.NFCRC32;
import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.crypto.common.asn1.Buffer;
import com.netflix.crypto.common.asn1.OctetString;
import com.netflix.crypto.common.asn1.UInt16;
import com.netflix.crypto.common.asn1.UInt32;
import com.netflix.crypto.common.asn1.UInt8;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

/**
 * 
 * @see MacEnvelopeProtocol
 * 
 */
public final class MacEnvelopeProtocol01 extends MacEnvelopeProtocol {

    private static final ILog logger = LogManager.getLogger(MacEnvelopeProtocol01.class);

    private static final MacEnvelopeProtocol01 INSTANCE = new MacEnvelopeProtocol01();

    private static final int VERSION = 1;

    static {
        // Runs once when the class is initialized, so calling getInstance or main is enough to
        // make version 1 available to MacEnvelopeProtocol.
        MacEnvelopeProtocol.registerProtocol(INSTANCE);
    }

    public static MacEnvelopeProtocol getInstance() {
        return INSTANCE;
    }

    private MacEnvelopeProtocol01() {
    }

    @Override
    public MacEnvelope decode(Buffer in) throws InvalidMacEnvelopeException {
        if (in == null) {
            throw new NullPointerException("The argument 'Buffer in' can't be null");
        }
        // An empty buffer raises IllegalStateException rather than InvalidMacEnvelopeException, so
        // callers catching only the latter will not see it.
        if (in.size() == 0) {
            throw new IllegalStateException("The given input buffer can't be empty");
        }

        try {
            UInt16 keyId = in.nextUInt16();
            UInt16 keyVersion = in.nextUInt16();
            UInt8 macSpecId = in.nextUInt8();
            byte[] mac = in.nextOctetString().toByteArray();
            UInt32 crc32 = in.nextUInt32();
            // The CRC must be the last field: any bytes left after it reject the whole envelope.
            int extraBytes = in.available();
            if (extraBytes > 0) {
                throw new InvalidMacEnvelopeException(String.format(
                        "There are %d extra bytes in the mac envelope buffer, while 0 expected. ",
                        extraBytes));
            }

            MacEnvelope envelope = MacEnvelope.newBuilder(this).setKeyId(keyId.toInt())
                    .setKeyVersion(keyVersion.toInt()).setMacSpecId(macSpecId.toInt())
                    .setMacValue(mac).build();

            // A mismatch means the stored fields or checksum were altered; it is logged along with
            // the envelope's contents before throwing.
            if (envelope.getCrc32AsInt() != crc32.toInt()) {
                String msg = String
                        .format("Expected CRC32 %d is different from the actual CRC32 %d from envelope %s",
                                envelope.getCrc32AsInt(), crc32.toInt(), envelope);
                logger.error(msg);
                throw new InvalidMacEnvelopeException(msg);
            }

            return envelope;
        } catch (ASN1Exception e) {
            // Read failures such as a truncated buffer are wrapped, so decode's callers only need
            // to handle InvalidMacEnvelopeException.
            throw new InvalidMacEnvelopeException("Failed to decode the mac envelope: "
                    + e.getMessage(), e);
        }
    }

    @Override
    public UInt8 getVersion() {
        return new UInt8(VERSION);
    }

    @Override
    public UInt32 calculateCrc32(MacEnvelope envelope) throws ASN1Exception {
        Buffer buf = new Buffer();
        // The checksum covers the version but not the type id, and it covers the raw MAC bytes
        // rather than the OctetString form that encode writes.
        buf.put(envelope.getVersion());
        buf.put(envelope.getKeyId());
        buf.put(envelope.getKeyVersion());
        buf.put(envelope.getMacSpecId());
        buf.put(envelope.getMacValue());
        NFCRC32 c = new NFCRC32();
        c.update(buf.toByteArray());
        return new UInt32(c.getValue());
    }

    @Override
    public Buffer encode(Buffer out, MacEnvelope envelope) throws InvalidMacEnvelopeException {
        if (out == null) {
            throw new NullPointerException("Argument out can't be null");
        }
        try {
            // The field order here must match the order decode reads, after the type id and
            // version.
            out.put(envelope.getTypeId());
            out.put(envelope.getVersion());
            out.put(envelope.getKeyId());
            out.put(envelope.getKeyVersion());
            out.put(envelope.getMacSpecId());
            out.put(new OctetString(envelope.getMacValue()));
            out.put(envelope.getCrc32());

            return out;
        } catch (ASN1Exception e) {
            throw new InvalidMacEnvelopeException(String.format(
                    "Failed to encode the mac envelope %s: %s", envelope, e.getMessage()), e);
        }
    }

    public static void main(String[] args) {
        getInstance();
    }
}
