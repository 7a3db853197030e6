/*
 * Handles version 5 envelopes, which describe themselves: the version byte, key id and key version
 * as UInt16 values, the cipher spec id as a UInt8, an optional iv octet string, then the
 * ciphertext octet string. Decoding reads the header in that order and asks the resolver for the
 * spec to learn whether an iv follows. It then rejects leftover bytes. Encoding writes the iv
 * whenever one is given, so callers must match its presence to the spec's isIvRequired. The
 * payload strategy adds a CRC32 check around the plaintext.
 */
package com.netflix.cryptexclient.common.envelope;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.crypto.common.asn1.Buffer;
import com.netflix.crypto.common.asn1.OctetString;
import com.netflix.crypto.common.asn1.UInt16;
import com.netflix.crypto.common.asn1.UInt8;

public class EncryptionEnvelope05 extends EncryptionEnvelope {
    /**
     * The default value of EncryptionEnvelope.currentEnvelopeToUse, and the instance registered
     * for version 5.
     */
    private static EncryptionEnvelope05 instance = new EncryptionEnvelope05();

    public static EncryptionEnvelope05 getInstance() {
        return instance;
    }

    @Override
    public UInt8 getVersion() {
        return new UInt8(EncryptionEnvelope05.VERSION);
    }

    /**
     * An instance field, so the legacy subclass can substitute its own strategy by overriding the
     * getter.
     */
    private IPayloadStrategy payloadStrategy = EncryptionEnvelope05PayloadStrategy
            .getInstance();

    @Override
    public IPayloadStrategy getPayloadStrategy() {
        return payloadStrategy;
    }

    public static final int VERSION = 5;

    @Override
    protected EncryptionEnvelopeInfo doDecode(Buffer in,
            ICipherSpecResolver cipherSpecResolver)
            throws InvalidEnvelopeException {
        if (in == null || in.size() == 0) {
            throw new NullPointerException("in buffer can't be null or empty");
        }
        
        if (cipherSpecResolver == null) {
            throw new NullPointerException(
                    "cipherSpecResolver argument can't be null");
        }

        try {
            // The read order must mirror the write order in doEncode: key id, key version, then
            // spec id.
            UInt16 keyId = in.nextUInt16();
            UInt16 keyVersion = in.nextUInt16();
            UInt8 cipherSpecId = in.nextUInt8();
            OctetString iv = null;

            CipherSpec cipherSpec = cipherSpecResolver
                    .getCipherSpec(cipherSpecId.toInt());
            // This is thrown inside the try, but it is not an ASN1Exception, so it propagates
            // unchanged.
            if (cipherSpec == null) {
                throw new InvalidEnvelopeException(
                        "There is no cipher spec for key id: '"
                                + cipherSpecId.toInt() + "'");
            }

            // Whether an iv is present is decided by the resolved spec alone, because nothing in
            // the bytes marks it.
            if (cipherSpec.isIvRequired()) {
                iv = in.nextOctetString();
            }

            OctetString ciphertext = in.nextOctetString();
            byte[] ivBytes = null;

            if (iv != null) {
                ivBytes = iv.toByteArray();
            }

            // Suppose the spec needs no iv but the encoder wrote one. The iv is then read as the
            // ciphertext, and the real ciphertext is left over, so it is caught here.
            int extraBytes = in.available();
            if (extraBytes > 0) {
                throw new InvalidEnvelopeException("There are " + extraBytes
                        + " extra bytes in cipher text");
            }

            // ivBytes stays null when the spec needs no iv.
            return new EncryptionEnvelopeInfo(getVersion(),
                    keyId, keyVersion, ivBytes, cipherSpecId,
                    ciphertext.toByteArray());
        } catch (ASN1Exception asn1Ex) {
            throw new InvalidEnvelopeException("doDecode failed: "
                    + asn1Ex.getMessage(), asn1Ex);
        }
    }

    @Override
    protected void doEncode(Buffer out, UInt16 keyId, UInt16 keyVersion,
            UInt8 cspecId, OctetString iv, OctetString encryptedData) {
        if (out == null) {
            throw new NullPointerException("Argument out can't be null");
        }

        // All header fields are required because each is written unconditionally; only the iv may
        // be null.
        if (keyId == null) {
            throw new NullPointerException("Argument keyId can't be null");
        }

        if (keyVersion == null) {
            throw new NullPointerException("Argument keyVersion can't be null");
        }

        if (cspecId == null) {
            throw new NullPointerException("Argument cspecId can't be null");
        }

        if (encryptedData == null) {
            throw new NullPointerException(
                    "Argument encryptedData can't be null");
        }

        try {
            out.put(getVersion());
            out.put(keyId);
            out.put(keyVersion);
            out.put(cspecId);
            // A null iv writes nothing, so the decoder's spec lookup must agree that no iv is
            // expected.
            if (iv != null) {
                out.put(iv);
            }
            out.put(encryptedData);
        } catch (ASN1Exception e) {
            throw new IllegalArgumentException(
                    "Error performing encoding with given arguments", e);
        }
    }
}
