/*
 * Validates arguments, then delegates to the static KeyWrapEnvelope entry points and turns ASN.1
 * failures into InvalidKeyWrapEnvelopeException.
 */
package com.netflix.cryptexclient.keywrap.envelope;

import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;
import com.netflix.crypto.common.asn1.ASN1Exception;

public class KeyWrapEnvelopeProcessorImpl implements IKeyWrapEnvelopeProcessor {

	@Override
	public byte[] encode(short keyId, short keyVersion, KeyWrapStrategy strategy, byte[] wrappedData) {
		// Key id and key version must be 1 to 32767 because they are signed shorts. An empty
		// wrappedData array is rejected with the same NullPointerException as null.
		if (keyId < 1) {
			throw new IllegalArgumentException("keyId must be greater than 0");
		} else if (keyVersion < 1) {
			throw new IllegalArgumentException("keyVersion must be greater than 0");
		} else if (strategy == null) {
			throw new NullPointerException("strategy can't be null");
		} else if (wrappedData == null || wrappedData.length == 0) {
			throw new NullPointerException("wrapped data can't be null and can't be empty");
		}

		try {
			return KeyWrapEnvelope.encode(keyId, keyVersion, strategy.getID(), wrappedData);
		} catch (ASN1Exception e) {
			throw new InvalidKeyWrapEnvelopeException("ASN1 encode error", e);
		}
	}

	@Override
	public byte[] decode(byte[] encodedWrapped) throws InvalidKeyWrapEnvelopeException {
		// Drops all envelope metadata and returns only the wrapped key bytes.
		return getEnvelope(encodedWrapped).getRawWrappedKey();
	}

	@Override
	public KeyWrapEnvelopeProperties getEnvelope(byte[] encodedWrapped) throws InvalidKeyWrapEnvelopeException {
		if (encodedWrapped == null || encodedWrapped.length == 0) {
			throw new NullPointerException("encodedWrapped can't be null and can't be empty");
		}

		try {
			// Environment mismatches and unsupported versions are not ASN1Exception, so they reach
			// the caller unwrapped.
			return KeyWrapEnvelope.decode(encodedWrapped);
		} catch (ASN1Exception e) {
			throw new InvalidKeyWrapEnvelopeException("ASN1 decode error", e);
		}
	}
}
