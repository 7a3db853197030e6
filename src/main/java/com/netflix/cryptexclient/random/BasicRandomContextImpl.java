package com.netflix.cryptexclient.random;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

/**
 * A basic non-synchronized implementation of Random Context.  Basically a wrapper around
 * the JDK SHA1PRNG.
 * 
 */
public class BasicRandomContextImpl implements IRandomContext {
	
	// Logging
	private static final ILog logger = LogManager.getLogger(BasicRandomContextImpl.class);
	
	
	// Java System Secure Random handle
	protected IRandomContext defaultGenerator;
	
	/**
	 * Each instance gets its own generator seeded from 32 bytes of local SecureRandom seed;
	 * nothing here registers it for remote reseeding.
	 */
	public BasicRandomContextImpl() {
		// Default Seeding
		defaultGenerator = new DefaultRandomGenerator();
		logger.warn("Using local random context -- seed via local entropy only!");
	}

	/* (non-Javadoc)
	 * @see com.netflix.cryptexclient.random.IRandomContext#nextBytes(byte[])
	 */
	@Override
	public void nextBytes(final byte[] bytes) {
		// Thread safety comes from the synchronized delegate.
		defaultGenerator.nextBytes(bytes);
	}

}
