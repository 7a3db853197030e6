package com.netflix.niws.client;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.netflix.config.FastProperty;
import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.monitoring.MonitorId;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * The Default Implementation of {@link IResponseCache}.
 * It is backed by a local in-memory cache. Each object is allowed
 * to stay in memory for 10 minutes after the last access time. The
 * maximum number of entries in the cache as a safeguard is 1000. 
 * Both of these can be changed using configuration. 
 * 
 * @see {@link ResponseCacheFactory}, {@link IResponseCache}.
 * @see {@link CacheBuilder} in guava for implementation details
 * 
 */
public class ResponseCacheDefaultImpl implements IResponseCache {

	@MonitorId String clientName;
	private ConcurrentMap<Object, ICachedClientResponse> cache = null;
    private static final FastProperty.IntProperty MAX_SIZE = new FastProperty.IntProperty("niws.client.responseCacheDefaultImpl.maxSize", 1000);
	/**
	 * Configuration item to set expiration of items in cache
	 * after last access
	 */
	public static final String EXPIRE_AFTER_ACCESS_SECONDS_PROP = "niws.client.responseCacheDefaultImpl.expireAfterAccessSeconds";

	private static final FastProperty.IntProperty EXPIRE_AFTER_ACCESS_SECONDS = new FastProperty.IntProperty(EXPIRE_AFTER_ACCESS_SECONDS_PROP, 600);


    public ResponseCacheDefaultImpl(String clientName) {
    	this.clientName = clientName;
    	// Size and expiry are read once, here. A later property change affects only caches built
    	// after it. The defaults are 1000 entries and 600 seconds, which is 10 minutes after last
    	// access.
    	cache = CacheBuilder.newBuilder()
    	        .maximumSize(MAX_SIZE.get())
    	        .expireAfterAccess(EXPIRE_AFTER_ACCESS_SECONDS.get(), TimeUnit.SECONDS)
    	        .build(
    	            new CacheLoader<Object, ICachedClientResponse>() {
    	                // The asMap view never calls the loader, so a miss in get returns null
    	                // instead of loading a value.
    	                @Override
    	                public ICachedClientResponse load(Object key) {
    	                    // no-op
    	                	return null;
    	                }
    	            })
    	        .asMap();
    }

	@Override
	public ICachedClientResponse get(Key key) {
        return cache.get(key);
	}

	@Override
	public void put(Key key, ICachedClientResponse response) {
		ICachedClientResponse lastCachedResponse = cache.putIfAbsent(key, response);
        // A stored response is replaced only by one that expires strictly later. An equal or
        // earlier expiration keeps the old entry.
        while (lastCachedResponse != null && lastCachedResponse.getExpiration() < response.getExpiration()) {
            if (cache.replace(key, lastCachedResponse, response)) {
                break;
            }
            lastCachedResponse = cache.putIfAbsent(key, response);
        }
	}

	@Override
	public void delete(Key key) {
		cache.remove(key);
	}
	
	@Override
	public ICachedClientResponse createCachedResponse(NFClientResponse serverResponse, byte[] entityBuffer) {
        return new CachedClientResponse(serverResponse, entityBuffer);
	}


	/**
	 * Exposed as a gauge under numEntriesInCache for the monitor registration done by the factory.
	 */
	@Monitor(dataSourceName="numEntriesInCache", type=DataSourceType.GAUGE)
	@SuppressWarnings("unused")
	public int size() {
		return cache.size();
	}

}
