package com.netflix.cryptexclient.random;

/**
 * 
 * Various functions to aid in seed creation.
 * 
 */
public class RandomUtils {
	public static final byte ZEROS_BYTE = (byte) 0;
	/**
	 * -1 as a byte is 0xFF, the all-ones pattern.
	 */
	public static final byte ONES_BYTE = (byte) -1;
	
	/*
	 * Trivial Seed check.  Make sure the seed is "random" and not just a default array.
	 * 
	 * A trivial seed is defined as one which is all zeros, or all 0xFF (0xFF is -1 and is
	 * the other degenerate edge case.
	 */
	public static boolean isByteArrayTrivial(final byte[] input) {
		// Set flags
		boolean all_zeros = true;
		boolean all_ones = true;
		
		// Iterate through the array and check
		for (byte b : input) {
			// No early exit, so the whole array is always scanned.
			all_zeros = all_zeros && (b == ZEROS_BYTE);
			all_ones = all_ones && (b == ONES_BYTE);
		}
		
		// If either of the flags are set, then we have a problem here.
		if ((all_zeros) || (all_ones)) {
			// An empty array leaves both flags true and counts as trivial; null input throws
			// NullPointerException.
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Split one array into N independent arrays of equal size.
	 * 
	 * @param input
	 *            Array to split into.
	 * @param segmentSize
	 *            Size of each independent segment.
	 * @return Array of Independent Segments
	 */
	public static byte [][] segment(final byte[] input, int segmentSize) {
		if (segmentSize <= 0) {
			throw new IllegalArgumentException("Segment Size too small");
		}
		// Example: length 96 with segment size 32 gives 3 segments; length 100 is rejected.
		if ((input.length % segmentSize) != 0) {
			throw new IllegalArgumentException("Segment Size must divide input length");
		}
		// After the divisibility check this only rejects an empty input, since 0 divides evenly.
		if (input.length < segmentSize) {
			throw new IllegalArgumentException("Segment Size must be smaller than input array");
		}
		
		final int numSegments = (input.length / segmentSize);
		final byte [][] segmented = new byte[numSegments][segmentSize];
		for(int i = 0; i < numSegments ; i++) {
			for(int j = 0; j < segmentSize; j++) {
				// Segment i holds input bytes from i*segmentSize up to (i+1)*segmentSize, copied,
				// so the result shares no storage with input.
				segmented[i][j] = input[(i * segmentSize) + j];
			}
		}
		
		return segmented;
	}
}
