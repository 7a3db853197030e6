package com.netflix.cryptexclient.asymmetric.encryption;

/**
 * decode returns just the raw ciphertext from getEmbeddedProperties. The shown implementation
 * rejects a null or empty envelope with NullPointerException.
 */
public interface IAsymmetricEncryptionEnvelopeProcessor {
	/**
	 * Encodes the passed information into an asymmetric encryption envelope
	 * 
	 * @param keyId
	 * @param keyVersion
	 * @param encryptionAlg
	 * @param ciphertext
	 * @return encoded envelope
	 */
	public byte[] encode( short keyId, short keyVersion, AsymmetricEncryptionAlg encryptionAlg, byte[] ciphertext);
	
	/**
	 * Decodes an encoded asymmetric encryption envelope and returns the raw
	 * ciphertext it contains
	 * 
	 * @param encodedAsyEncryptionEnvelope
	 * @return the raw ciphertext
	 */
	public byte[] decode( byte[] encodedAsyEncryptionEnvelope ) throws InvalidAsymmetricEncryptionEnvelopeException;
	
	/**
	 * Decodes an encoded asymmetric encryption envelope and returns props
	 * 
	 * @param encodedAsyEncryptionEnvelope
	 * @return the properties embedded in the envelope
	 */
	public AsymmetricEncryptionEnvelopeProperties getEmbeddedProperties( byte[] encodedAsyEncryptionEnvelope ) throws InvalidAsymmetricEncryptionEnvelopeException;
}
