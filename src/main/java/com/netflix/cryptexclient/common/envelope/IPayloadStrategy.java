package com.netflix.cryptexclient.common.envelope;

/*
 * Wraps encrypted payloads together with their envelope metadata (version, key, cipher spec,
 * initial vector) and unwraps them again.
 */
public interface IPayloadStrategy {
	
	/**
	 * The result is what getPlainBytes on the same strategy expects as its input.
	 */
	byte[] createPayload(EncryptionEnvelopeInfo envInfo, byte[] encryptedInput);

	/**
	 * getPlainBytes unwrap encryptedInput in to plainbytes and envelope information
	 */
	byte[] getPlainBytes(byte[] encryptedInput, EncryptionEnvelopeInfo envInfo);
}
