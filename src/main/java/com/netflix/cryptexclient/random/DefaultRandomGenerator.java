package com.netflix.cryptexclient.random;

import com.netflix.cryptexclient.Constants;
import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.security.SecureRandom;

/**
 * Concrete basic synchronized implementation of a Random Context generator.
 * 
 * It takes a remote seed and shunts is locally into a synchronized random generator.
 * The local generator can be reseeded if needed.  The remote seed can only reseed the
 * generator if the minimum byte length is met and the array of bytes isn't trivial.
 * 
 * The random generator used is the SHA1PRNG.  
 */
public class DefaultRandomGenerator implements IRandomContext {
	
	// Logging
	private static final ILog logger = LogManager.getLogger(DefaultRandomGenerator.class);
	
	// SecureRandom Bootstraper Generator
	private static SecureRandom bootstrapGenerator = new SecureRandom();
	
	// Java System Secure Random handle
	private final SecureRandom instanceGenerator; // Doesn't need to be volatile, since it's final
	
	public DefaultRandomGenerator() {
		// 32 bytes is exactly the minimum DefaultRandomSeed accepts; the bootstrap SecureRandom is
		// shared by all instances.
		this(new DefaultRandomSeed(bootstrapGenerator.generateSeed(Constants.MINIMUM_SEED_BYTE_SIZE)));
	}
	
	public DefaultRandomGenerator(final DefaultRandomSeed seed) {
		try {
			// Any provider failure becomes an unchecked GeneralCryptexException, so constructors
			// never throw checked exceptions.
			instanceGenerator = SecureRandom.getInstance("SHA1PRNG");
		} catch (Exception e) {
			logger.error("SHA1PRNG provider error");
			throw new GeneralCryptexException("Unable to use SHA1PRNG - major problem with provider", e);
		}
		// Seeding before the first nextBytes makes this the only seed SHA1PRNG uses; the clone
		// keeps later changes to the caller's array out.
		instanceGenerator.setSeed(seed.getBytes().clone());
	}


	
	/* (non-Javadoc)
	 * @see com.netflix.cryptexclient.random.IRandomContext#nextBytes(byte[])
	 */
	@Override
	public synchronized void nextBytes(final byte[] bytes) {
		instanceGenerator.nextBytes(bytes);
	}
	/**
	 * Resets the SHA1PRNG seed.
	 * 
	 * @param seed
	 *            Seed to apply.
	 */
	public synchronized void resetSeed(final DefaultRandomSeed seed) {
		// SecureRandom.setSeed adds to the existing state rather than replacing it; synchronized
		// so it cannot interleave with nextBytes.
		instanceGenerator.setSeed(seed.getBytes());
	}
}
