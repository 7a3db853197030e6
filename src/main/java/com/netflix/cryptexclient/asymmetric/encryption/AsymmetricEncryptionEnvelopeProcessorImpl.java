/*
 * Checks its arguments, then hands envelope work to AsymmetricEncryptionEnvelope's ASN.1 encode
 * and decode. Any ASN1Exception is rethrown as InvalidAsymmetricEncryptionEnvelopeException with
 * the original as its cause. decode is a full getEmbeddedProperties parse that keeps only the
 * ciphertext.
 */
package com.netflix.cryptexclient.asymmetric.encryption;

import com.netflix.cryptexclient.asymmetric.encryption.envelope.AsymmetricEncryptionEnvelope;
import com.netflix.crypto.common.asn1.ASN1Exception;

public class AsymmetricEncryptionEnvelopeProcessorImpl implements IAsymmetricEncryptionEnvelopeProcessor{
	@Override
	public byte[] encode(short keyId, short keyVersion, AsymmetricEncryptionAlg encryptionAlg, byte[] ciphertext) {
		// Since the ids are shorts, the accepted range for keyId and keyVersion is 1 to 32767.
		if ( keyId < 1) {
			throw new IllegalArgumentException("keyId must be greater than 0");
		}

		if ( keyVersion < 1) {
			throw new IllegalArgumentException("keyVersion must be greater than 0");
		}

		if (encryptionAlg == null) {
			throw new NullPointerException("encryptionAlg can't be null");
		}

		// An empty array fails this check just as null does, so the envelope never carries
		// zero-length ciphertext.
		if (ciphertext == null || ciphertext.length == 0) {
			throw new NullPointerException("ciphertext can't be null and can't be empty");
		}

		try {
			// Only the algorithm's numeric id is written, e.g. 2 for RSA_OAEP_1, which
			// AsymmetricEncryptionAlg.getAsyEncryptionAlg can map back.
			return AsymmetricEncryptionEnvelope.encode(keyId, keyVersion, encryptionAlg.getAlgId(), ciphertext);
		} catch (ASN1Exception e) {
			throw new InvalidAsymmetricEncryptionEnvelopeException("ASN1 encode error", e);
		}

	}

	@Override
	public AsymmetricEncryptionEnvelopeProperties getEmbeddedProperties( byte[] encodedCiphertext) throws InvalidAsymmetricEncryptionEnvelopeException {
		if (encodedCiphertext == null || encodedCiphertext.length == 0) {
			throw new NullPointerException("encodedCiphertext can't be null and can't be empty");
		}

		try {
			return AsymmetricEncryptionEnvelope.decode(encodedCiphertext);
		} catch (ASN1Exception e) {
			throw new InvalidAsymmetricEncryptionEnvelopeException("ASN1 decode error", e);
		}
	}

	@Override
	public byte[] decode(byte[] encodedCiphertext) throws InvalidAsymmetricEncryptionEnvelopeException {
		// A malformed envelope throws here just as it does from getEmbeddedProperties.
		return getEmbeddedProperties(encodedCiphertext).getRawCiphertext();
	}

}
