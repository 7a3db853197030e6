package com.netflix.cryptexclient.random;

import com.netflix.cryptexclient.Constants;

/**
 * Concrete implementation of a Random Seed.
 * 
 * Holds a byte array of verified appropriate content.
 * 
 */
public class DefaultRandomSeed {
	
	
	
	// Array of seed bytes
	private byte[] internalSeedArray;
	
	/**
	 * Creates a random seed from a given byte array.
	 * 
	 * @param seed The array of bytes which is a candidate seed
	 */
	
	public DefaultRandomSeed(final byte [] seed) {
		// Accepted seeds are non-null, at least 32 bytes, and not all 0x00 or all 0xFF.
		checkSeed(seed);
		// The array is kept as given, and getBytes returns that same array.
		this.internalSeedArray = seed;
	}
	
	public byte[] getBytes() {
		return this.internalSeedArray;
	}

	
	private static void checkSeed(final byte [] proposedSeed) {
		// Validate corrected seed length
		if (proposedSeed == null) {
			throw new IllegalArgumentException("Seed may not be null.");
		}
		// Runs before the length check, so an empty array is reported as trivial.
		if (RandomUtils.isByteArrayTrivial(proposedSeed)) {
			throw new IllegalArgumentException("Seed may not be trivial.");
		}
		if (proposedSeed.length < Constants.MINIMUM_SEED_BYTE_SIZE) {
			throw new IllegalArgumentException("Seed must be larger than minimum byte length: 32"); 
		}	
	}	

}
