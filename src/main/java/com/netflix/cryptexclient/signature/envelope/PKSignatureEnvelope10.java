/*
 * Reads and writes the 0x10 envelope layout: version byte, key id, key version, algorithm id, the
 * signature as an octet string, then a 32-bit checksum over every earlier byte. The decoder never
 * receives the version byte, so it rebuilds the checksummed bytes from the parsed fields and its
 * own VERSION constant, then compares the result with the stored value. The static createCRC
 * helper is shared with the 0x11 format.
 */
package com.netflix.cryptexclient.signature.envelope;

import com.netflix.cryptexclient.signature.InvalidPKSignatureException;
import com.netflix.cryptexclient.signature.PKSignatureEnvelopeProperties;
import com.netflix.cryptexclient.util.NFCRC32;
import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.crypto.common.asn1.Buffer;
import com.netflix.crypto.common.asn1.OctetString;
import com.netflix.crypto.common.asn1.UInt16;
import com.netflix.crypto.common.asn1.UInt32;
import com.netflix.crypto.common.asn1.UInt8;

import java.util.HashMap;
import java.util.Map;

public class PKSignatureEnvelope10 extends PKSignatureEnvelope {

    public static final UInt8 VERSION = new UInt8(0x10);

    /**
     * Created when the class loads; PKSignatureEnvelope registers this object under VERSION.
     */
    private static PKSignatureEnvelope10 instance = new PKSignatureEnvelope10();

    public static PKSignatureEnvelope10 getInstance() {
        return instance;
    }

    @Override
    public UInt8 getVersion() {
        return VERSION;
    }



    @Override
    protected byte[] doEncode(short keyId, short keyVersion, short algId, byte[] signature) throws ASN1Exception {

        // VERSION(UInt8)|keyId(UInt16)|keyVersion(UInt16)|algId(UInt8)|signature(OCTET
        // STRING)|crc(UINT32)

        Buffer out = new Buffer();
        out.put(VERSION);
        out.put(new UInt16((int) keyId));
        out.put(new UInt16((int) keyVersion));
        // The algorithm id takes a single byte, and the known ids 1 and 2 fit.
        out.put(new UInt8((int) algId));
        out.put(new OctetString(signature));
        // The checksum is computed over the buffer written so far, so it must be the last field
        // and covers everything before it, version included.
        out.put(new UInt32(createCRC(out)));

        return out.toByteArray();
    }

    @Override
    protected PKSignatureEnvelopeProperties doDecode(Buffer in) throws ASN1Exception {


        // The buffer is already past the version byte, which PKSignatureEnvelope.decode consumed
        // to pick this class.
        UInt16 keyId = in.nextUInt16();
        UInt16 keyVersion = in.nextUInt16();
        UInt8 algId = in.nextUInt8();
        OctetString signature = in.nextOctetString();
        UInt32 origCRC32 = in.nextUInt32();

        // Now calculate CRC again and compare to the original to make sure
        // signature was not tampered with

        Buffer bufToCreateCRC32 = new Buffer();
        // Re-adding the version from the constant is valid only because dispatch picked this class
        // by that same byte.
        bufToCreateCRC32.put(VERSION);
        bufToCreateCRC32.put(keyId);
        bufToCreateCRC32.put(keyVersion);
        bufToCreateCRC32.put(algId);
        // The same fields must be written in the same order as doEncode, or valid envelopes
        // produce a different checksum and are rejected.
        bufToCreateCRC32.put(signature);

        int calculatedCRC32 = createCRC(bufToCreateCRC32);

        // A change to any field, the signature included, alters the checksum and rejects the
        // envelope before properties are built.
        if (origCRC32.toInt() != calculatedCRC32) {
            throw new InvalidPKSignatureException("CRC was not match.  Signatured was tampered with");
        }

        // The 0x10 format has no environment byte, so no env entry is added; the version entry is
        // "16", which is 0x10 in decimal.
        Map<String, Object> props = new HashMap<String, Object>();
        props.put(PKSignatureEnvelopeProperties.VERSION_PROP_NAME, Short.toString(VERSION.toShort()));
        props.put(PKSignatureEnvelopeProperties.KEY_ID_PROP_NAME, Integer.toString(keyId.toInt()));
        props.put(PKSignatureEnvelopeProperties.KEY_VERSION_PROP_NAME, Integer.toString(keyVersion.toInt()));
        props.put(PKSignatureEnvelopeProperties.ALGORIMTH_ID_PROP_NAME, Short.toString(algId.toShort()));
        props.put(PKSignatureEnvelopeProperties.SIGNATURE_PROP_NAME, signature.toByteArray());

        return new PKSignatureEnvelopeProperties(props);
    }

    public static int createCRC(Buffer bufToCreateCRC32) {
        NFCRC32 crc32Obj = new NFCRC32();
        crc32Obj.update(bufToCreateCRC32.toByteArray());
        // The cast keeps the low 32 bits of the checksum as an int, which is the value both
        // encoders store and both decoders compare.
        return (int) crc32Obj.getValue();
    }
}
