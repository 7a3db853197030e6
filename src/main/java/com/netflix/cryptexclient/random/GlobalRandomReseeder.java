package com.netflix.cryptexclient.random;

import com.netflix.cryptexclient.CryptexClientManager;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.util.WeakSet;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is responsible for reseeding all forms of
 * Default Random Generators (DRBGs) in a global manner.
 * 
 * Basically, periodically, it asks for remote random seed(s) --- of the number
 * of total number of waiting default generators.  The remote class helps fulfill
 * the request.
 * 
 * It does it by periodically waking up and taking a synchronized snapshot of
 * all DRBGs registered with the class.  The GC then collects stale generators.
 * If there are no waiting generators, no new seeds are asked for and no seeds
 * are injected.  If there are waiting generators, the according number of generators will
 * be injected with remote generator.
 * 
 * This is done so as to make the requests for remote random seed as small as
 * actually necessary.
 * 
 * 
 */
public class GlobalRandomReseeder extends TimerTask {
	
	// Reseeding Logging
	private static final ILog logger = LogManager.getLogger(GlobalRandomReseeder.class);
	
	// Tracking Set with weak set backing
	private final Set<DefaultRandomGenerator> set = Collections.synchronizedSet(new WeakSet<DefaultRandomGenerator>());
	
	// Stats
	private int reseedPassCount = 0;
	
	// Defines the method for retrieving a set of seeds
	private final RandomSeedRetrievalHelper seedHelper;

	
	private final Timer reseedTimer;

	// A TimerTask can only be scheduled once; guarded by the set's lock
	private boolean reseedScheduled = false;
	
	public GlobalRandomReseeder(final RandomSeedRetrievalHelper seedHelper) {
		this.seedHelper = seedHelper;
		// Timer() starts a non-daemon thread, which keeps the JVM running until shutdown cancels
		// it.
		this.reseedTimer = new Timer();
	}

	/**
	 * Shutdown the reseeder
	 */
	public void shutdown() {
		logger.infof("shuttingdown reseeder");
		// After cancel the timer cannot be rescheduled, and reseedScheduled stays true, so later
		// registrations are tracked but never reseeded.
		reseedTimer.cancel();
		set.clear();
	}

	/**
	 * Register or bind a default generator for global reseeding.
	 * 
	 * @param random
	 *            The default generator to periodically reseed
	 */
	public void registerForReseeding(final DefaultRandomGenerator random) {
		synchronized (set) {
			// The set can empty again as generators are collected; the flag stops a second
			// scheduleAtFixedRate, which would throw for an already scheduled task.
			if (set.isEmpty() && !reseedScheduled) {
				// Start the timer on first registration
				final long reseedPeriod = CryptexClientManager.Configurations.RANDOM_RESEED_PERIOD_MS.get();
				// The same period serves as initial delay and interval; for example 60000 means
				// the first pass runs one minute after the first registration.
				this.reseedTimer.scheduleAtFixedRate(this, reseedPeriod, reseedPeriod);
				reseedScheduled = true;
			}
			this.set.add(random);
		}
	}
	
	/**
	 * Reseed strategy implementation.  Works as follows:
	 * 
	 * 1. Extract and count collected number of generators
	 * 2. Request that many new DefaultRandomSeeds
	 * 3. Associate the seeds and generators
	 * 
	 */
	private void executeReseeding() {
		// Log reseeding
		logger.info("Global Reseeding Commencing... ");
		
		// Lock and reseed!
		synchronized(this.set) {
			// Check if there's any seeds to provide.  If not, it's fine.....
			final int count = this.set.size();
			// A pass with nothing registered returns early and does not count towards
			// reseedPassCount.
			if (count == 0) {
				logger.debug("No new seeds necessary, zero waiting random generators");
				return;
			}
			
			logger.debug("Requesting Reseeds: " + count);
			
			// Call for bulk seeds
			final List<DefaultRandomSeed> newSeeds = this.seedHelper.getSeeds(count);
			// An exception here escapes executeReseeding(); run() catches it so the Timer thread
			// survives and later passes still run.
			if ((newSeeds == null) || (newSeeds.size() != count)) {
				throw new IllegalStateException("Unable to procure appropriate seeds");
			}
			
			// Now, just iterate over the set and tie up all the remaining seeds and the generators.
			int seedIndex = 0;
			// Iterating a synchronizedSet requires holding its lock, which this block already
			// does; count was taken under the same lock, so indexes stay within newSeeds.
			for(DefaultRandomGenerator nextGenerator : this.set) {
				nextGenerator.resetSeed(newSeeds.get(seedIndex++));
			}
			
			// Track the number of re-seedings
			reseedPassCount++;		
		}
	}
	
	/**
	 * Counts only passes that reseeded at least one generator.
	 */
	@Monitor(dataSourceName="totalReseedPassCount", type=DataSourceType.COUNTER)
	public int getReseedPassCount() {
		return this.reseedPassCount;
	}


	@Override
	public void run() {
		try {
			executeReseeding();
		} catch (RuntimeException e) {
			logger.info("Global Reseeding pass failed: " + e);
		}
	}
}
