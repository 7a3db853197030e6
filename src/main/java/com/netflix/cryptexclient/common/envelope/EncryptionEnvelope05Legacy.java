/*
 * A version 5 variant used when EncryptionEnvelope.setLegacyEnvelope05(true) is set. It writes the
 * same header, but the iv and ciphertext go through putWithLegacyEncode, and it pairs with the
 * legacy payload strategy. Decoding is inherited, so it reads with the standard octet-string
 * parser.
 */
package com.netflix.cryptexclient.common.envelope;

import com.netflix.cryptexclient.common.util.CipherSpecManager;
import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.crypto.common.asn1.Buffer;
import com.netflix.crypto.common.asn1.OctetString;
import com.netflix.crypto.common.asn1.UInt16;
import com.netflix.crypto.common.asn1.UInt8;

@Deprecated
public class EncryptionEnvelope05Legacy extends EncryptionEnvelope05 {
    @Override
    public IPayloadStrategy getPayloadStrategy() {
        // Returns a new strategy object on every call, unlike the parent's shared field.
        return new EncryptionEnvelope05LegacyPayloadStrategy();
    }

    /**
     * An overload, not an override: it supplies the CipherSpecManager singleton as the resolver.
     * EncryptionEnvelope.decode never calls it, since it goes through the two-argument form.
     */
    public EncryptionEnvelopeInfo doDecode(Buffer in) {
        return super.doDecode(in, CipherSpecManager.getInstance());
    }

    /**
     * Made public here, while the parent method is protected.
     */
    @Override
    public void doEncode(Buffer out, UInt16 keyId, UInt16 keyVersion,
            UInt8 cspecId, OctetString iv, OctetString encryptedData) {
        if (out == null) {
            throw new NullPointerException("Argument out can't be null");
        }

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
            // The header fields are written exactly as in the parent, so a standard reader can
            // parse them.
            out.put(getVersion());
            out.put(keyId);
            out.put(keyVersion);
            out.put(cspecId);
            if (iv != null) {
                // Only the octet strings use the legacy encoding; the fixed-width header does not.
                out.putWithLegacyEncode(iv);
            }
            out.putWithLegacyEncode(encryptedData);
        } catch (ASN1Exception e) {
            throw new IllegalArgumentException(
                    "Error performing encoding with given arguments", e);
        }
    }
}
