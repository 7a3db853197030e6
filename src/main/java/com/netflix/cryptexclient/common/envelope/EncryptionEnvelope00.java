/*
 * Handles version 0 envelopes: the encoded form is the version byte followed by the data as one
 * octet string. Encoding ignores the key id, key version, cipher spec id and iv arguments.
 * Decoding reads that one octet string and fills in placeholder key values and the NULL_CIPHER
 * spec id.
 */
package com.netflix.cryptexclient.common.envelope;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.crypto.common.asn1.Buffer;
import com.netflix.crypto.common.asn1.OctetString;
import com.netflix.crypto.common.asn1.UInt16;
import com.netflix.crypto.common.asn1.UInt8;

public class EncryptionEnvelope00 extends EncryptionEnvelope {
    @Override
    protected EncryptionEnvelopeInfo doDecode(Buffer in,
            ICipherSpecResolver cipherSpecResolver)
            throws InvalidEnvelopeException {
        if (in == null || in.size() == 0) {
            throw new NullPointerException(
                    "in buffer can't be null or empty");
        }

        if (cipherSpecResolver == null) {
            throw new NullPointerException(
                    "cipherSpecResolver argument can't be null");
        }

        try {
            // Uses the five-argument EncryptionEnvelopeInfo constructor with the decoded octet
            // string in the fourth position. Any bytes after that first octet string are left
            // unread.
            return new EncryptionEnvelopeInfo(
                    getVersion(),
                    new UInt16(EncryptionEnvelopeInfo.DUMMY_KEY_ID),
                    new UInt16(EncryptionEnvelopeInfo.DUMMY_KEY_VERION),
                    in.nextOctetString().toByteArray(),
                    new UInt8(
                            EncryptionEnvelope00.getCipherSpec().getCipherSpecId()));
        } catch (ASN1Exception asn1Ex) {
            // Parse failures in the octet string, such as truncation, surface as
            // InvalidEnvelopeException with the cause kept.
            throw new InvalidEnvelopeException("doDecode failed: "
                    + asn1Ex.getMessage(), asn1Ex);
        }
    }

    @Override
    protected void doEncode(Buffer out, UInt16 keyId, UInt16 keyVersion,
            UInt8 cipherSpecId, OctetString iv, OctetString data) {
        // Only out and data are checked because only they are written.
        if (out == null) {
            throw new NullPointerException("Argument out can't be null");
        }

        if (data == null) {
            throw new NullPointerException("Argument encryptedData can't be null");
        }

        try {
            // The version goes first so that EncryptionEnvelope.decode can pick this class when
            // reading it back.
            out.put(getVersion());
            out.put(data);
        } catch (ASN1Exception e) {
            throw new IllegalArgumentException(
                    "Error performing encoding with given arguments", e);
        }
    }

    @Override
    public IPayloadStrategy getPayloadStrategy() {
        return LegacyEncryptionEnvelopePlayloadStrategy.getInstance();
    }

    @Override
    public UInt8 getVersion() {
        // Builds a new UInt8 on each call, so callers must not compare the result by identity.
        return new UInt8(EncryptionEnvelope00.VERSION);
    }

    public static final int VERSION = 0;

    /**
     * Supplies the spec id that doDecode reports, since version 0 carries no spec id on the wire.
     */
    public static CipherSpec getCipherSpec() {
        return CipherSpec.NULL_CIPHER;
    }

    /**
     * An eager singleton; this is the instance the registry holds.
     */
    private static final EncryptionEnvelope00 INSTANCE = new EncryptionEnvelope00();

    public static EncryptionEnvelope00 getInstance() {
        return INSTANCE;
    }
}
