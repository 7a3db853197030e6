package com.netflix.cryptexclient.signature.simple;

/**
 * sign output is checked with verify and signRaw output with verifyRaw, since the envelope changes
 * the bytes.
 */
public interface IPKSignatureContext {
	/**
	 * @param userBytes
	 * @return An enveloped signature of the userBytes array.
	 */
	public byte[] sign(byte[] userBytes);
	
	/**
	 * @return A signature of the userBytes array without an envelope.
	 */
	public byte[] signRaw(byte[] userBytes);
	
	/**
	 * Verifies an enveloped signature.
	 * 
	 * @param userBytes
	 * @param signature
	 */
	public boolean verify(byte[] userBytes, byte[] signature);
	
	/**
	 * Verifies a signature without an envelope.
	 */
	public boolean verifyRaw(byte[] userBytes, byte[] signature);
	
	/**
	 * @return the public key payload of a public/private key pair of appropriate type and size
	 */
	public byte[] getEncodedPublicKey();
}
