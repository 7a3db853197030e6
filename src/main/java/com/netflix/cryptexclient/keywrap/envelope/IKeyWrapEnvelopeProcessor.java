/*
 * Contract for putting an already wrapped key into a versioned binary envelope and reading it
 * back, either as raw key bytes or with full metadata.
 */
package com.netflix.cryptexclient.keywrap.envelope;

import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;

public interface IKeyWrapEnvelopeProcessor {
	byte[] encode(short keyId, short keyVersion, KeyWrapStrategy padding, byte[] wrappedKey);
	byte[] decode(byte[] encodedWrapped) throws InvalidKeyWrapEnvelopeException;
	KeyWrapEnvelopeProperties getEnvelope(byte[] encodedWrapped) throws InvalidKeyWrapEnvelopeException;
}
