package com.netflix.cryptexclient.random;

/**
 * Generic interface for a Random Generator.
 * 
 */
public interface IRandomContext {
	
	/**
	 * Fill the byte array with random bytes.
	 * 
	 * @param bytes
	 *            Array of bytes to fill in with actual data.
	 */
	public void nextBytes(byte[] bytes);

}
