package com.netflix.cryptexclient.random;

import com.netflix.cryptexclient.wsclient.CryptexResourceURL;
import com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter;
import com.netflix.cryptexclient.wsclient.domain.WSRandomDataBlocks;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.NFMultivaluedMap;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Quick plugin interface to retrieval random seeds in entirety.
 * 
 */
public class RandomSeedRetrievalHelper {
	
	// Logging
	private static final ILog logger = LogManager.getLogger(RandomSeedRetrievalHelper.class);
	
	// Uses Random REST Client
	private final CryptexRestClientAdapter randomRestClient;
	
	/**
	 * Adapter constructor.
	 * 
	 * @param randomRestClient
	 *            REST client adapter to proxy requests to.
	 */
	public RandomSeedRetrievalHelper(final CryptexRestClientAdapter randomRestClient) {
		this.randomRestClient = randomRestClient;
	}

	/**
	 * Get a single Random Seed.
	 * 
	 * @return DefaultRandomSeed single seed ready to be injected.
	 */
	public DefaultRandomSeed getSingleSeed() {
		// Throws IndexOutOfBoundsException if the service returns no blocks.
		return getSeeds(1).get(0);
	}	
	
	/**
	 * Get a list of random seeds.
	 * 
	 * @param count
	 *            Number of seeds to request.
	 * @return List of Random Seeds.
	 */
	public List<DefaultRandomSeed> getSeeds(final int count) {
		NFMultivaluedMap<String,String> params = new NFMultivaluedMap<String,String>();
		// The count is only a request; this class does not check how many blocks come back, so
		// callers needing an exact number must compare sizes themselves.
		params.add("randomDataCount", Integer.toString(count));
		// Burrow down into array
		final WSRandomDataBlocks blocks = this.randomRestClient.cryptexGet(WSRandomDataBlocks.class, CryptexResourceURL.RANDOM_DATA.getURL(), params, "RandomSeed"); 
		return adaptToDefault(blocks);
	}
	
	/**
	 * Convert from WebService result to Default Random Seed List.
	 * 
	 * @param remoteSeeds
	 *            Web Service Object to convert
	 * @return List of Seeds as default seeds.
	 */
	private static List<DefaultRandomSeed> adaptToDefault(final WSRandomDataBlocks remoteSeeds) {
		// A null response fails here with NullPointerException.
		final List<DefaultRandomSeed> local = new ArrayList<DefaultRandomSeed>(remoteSeeds.randomDataBlocksPayloads().length);
		for (byte [] next : remoteSeeds.randomDataBlocksPayloads()) {
			if (logger.isDebugEnabled()){
				// A null block is logged as length 0 just before the seed constructor rejects it.
				logger.debug("Converting remote retrieved seed of length: " + (next == null ? 0 : next.length));
			}
			// Every block passes the DefaultRandomSeed checks; one null, short or trivial block
			// throws IllegalArgumentException and discards the whole list.
			local.add(new DefaultRandomSeed(next));			
		}
		return local;
	}
}
