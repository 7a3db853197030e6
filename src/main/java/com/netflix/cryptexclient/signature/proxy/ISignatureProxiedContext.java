package com.netflix.cryptexclient.signature.proxy;

import java.util.List;

/**
 * Operations on a key held elsewhere and named by its key name. The names that can be used come
 * from getAvailableKeyListing.
 */
public interface ISignatureProxiedContext{

	
	/**
	 * @param toSign
	 * @return A raw signature of the toSign array.
	 */
	public byte[] signRaw(byte[] toSign);

	
	/**
	 * Extract the public key for further processing.
	 * 
	 * @return the public key payload of a public/private key pair of appropriate type and size
	 */
	public byte[] getEncodedPublicKey();
	
	/**
	 * @param signed
	 * @param signature
	 */
	public boolean verifyRaw(byte[] signed, byte[] signature);

	/**
	 * Return the list of available names of keys to be used during the request phase.
	 * @return
	 */
	public List<String> getAvailableKeyListing();

}
