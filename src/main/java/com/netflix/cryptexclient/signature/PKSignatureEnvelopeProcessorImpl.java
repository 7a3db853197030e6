/*
 * Checks caller input and hands encoding and decoding to PKSignatureEnvelope, turning ASN.1
 * failures into InvalidPKSignatureException. decode is getEnvelope with everything but the raw
 * signature bytes dropped.
 */
package com.netflix.cryptexclient.signature;

import com.netflix.cryptexclient.signature.envelope.PKSignatureEnvelope;
import com.netflix.crypto.common.asn1.ASN1Exception;

public class PKSignatureEnvelopeProcessorImpl implements IPKSignatureEnvelopeProcessor {

    public PKSignatureEnvelopeProcessorImpl() {
    }

    @Override
    public byte[] encode(short keyId, short keyVersion, PKSignatureAlg signatureAlg, byte[] signature) {

        // A short holds at most 32767, so after this check keyId and keyVersion lie in 1..32767
        // and fit the unsigned 16-bit envelope fields.
        if (keyId < 1) {
            throw new IllegalArgumentException("keyId must be greater than 0");
        }

        if (keyVersion < 1) {
            throw new IllegalArgumentException("keyVersion must be greater than 0");
        }

        if (signatureAlg == null) {
            throw new NullPointerException("signatureAlg can't be null");
        }

        // A null signature and an empty one are both reported as NullPointerException.
        if (signature == null || signature.length == 0) {
            throw new NullPointerException("signature can't be null and can't be empty");
        }
        try {
            // The envelope format is the one PKSignatureEnvelope currently selects for encoding;
            // the caller cannot choose it.
            return PKSignatureEnvelope.encode(keyId, keyVersion, signatureAlg.getAlgId(), signature);
        } catch (ASN1Exception e) {
            throw new InvalidPKSignatureException("ASN1 encode error", e);
        }
    }

    @Override
    public byte[] decode(byte[] encodedSignature) throws InvalidPKSignatureException {
        return getEnvelope(encodedSignature).getSignature();
    }

    @Override
    public PKSignatureEnvelopeProperties getEnvelope(byte[] encodedSignature) throws InvalidPKSignatureException {
        // Null and empty input fail here, before any byte is parsed.
        if (encodedSignature == null || encodedSignature.length == 0) {
            throw new NullPointerException("encodedSignature can't be null and can't be empty");
        }
        try {
            return PKSignatureEnvelope.decode(encodedSignature);
        } catch (ASN1Exception e) {
            throw new InvalidPKSignatureException("ASN1 decode error", e);
        }

    }
}
