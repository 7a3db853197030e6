package com.netflix.cryptexclient.random;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

/**
 * Wrapper for a default generator seeded up-front from a given seed.
 * 
 * Falls back to a locally seeded default generator if the given seed is rejected.
 * 
 */
public class RemoteRandomContextImpl implements IRandomContext {
	
	// Logging
	private static final ILog logger = LogManager.getLogger(RemoteRandomContextImpl.class);
	
	// Java System Secure Random handle
	protected volatile DefaultRandomGenerator localGenerator;
	
	public RemoteRandomContextImpl(final DefaultRandomSeed seed) {		
		// Seed up-front
		try {
			// A null, rejected or otherwise failing seed lands in the catch, so construction
			// succeeds with a locally seeded generator.
			this.localGenerator = new DefaultRandomGenerator(seed);
		} catch (Exception e) {
			// If SHA1PRNG itself is unavailable, this fallback throws too and the constructor
			// fails.
			this.localGenerator = new DefaultRandomGenerator();
			logger.error("RemoteRandomContextImpl fallback to default.", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.netflix.cryptexclient.random.IRandomContext#nextBytes(byte[])
	 */
	@Override
	public void nextBytes(final byte[] bytes) {
		this.localGenerator.nextBytes(bytes);
	}
	
	/**
	 * 
	 * @return the underlying default generator
	 */
	public DefaultRandomGenerator getGenerator() {
		return this.localGenerator;
	}

}
