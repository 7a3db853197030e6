/*
 * Picks the response cache class named in configuration, builds it by reflection for a given
 * client name, and keeps one instance per name in a concurrent map so later lookups reuse it. It
 * also supplies a shared thread pool for cache updates, built lazily through a holder class the
 * first time it is asked for.
 */
package com.netflix.niws.client;

import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.monitoring.MonitorRegistry;
import com.netflix.util.concurrent.NFExecutorPool;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Factory that returns the right cache implementation to use.
 * The name of the cache implementation is picked up from the 
 * configuration item: niws.restclient.responseCache.cacheImpl
 * 
 * @see {@link IResponseCache}, {@link ResponseCacheDefaultImpl}
 *
 */
public class ResponseCacheFactory {
	private static ILog log = LogManager.getLogger(ResponseCacheFactory.class);

    /**
     * The JVM initializes this nested class only when it is first touched, so the pool and its
     * four properties are read once, on the first getCacheUpdateThreadPool call.
     */
    private static class FieldHolder {
    	static final NFExecutorPool pool = createThreadPool();
    
    	private static NFExecutorPool createThreadPool() {
        	int poolMinThreads = new FastProperty.IntProperty("niws.restclient.responseCache.updateThreadPool.corePoolSize", 1).get();
            int poolMaxThreads = new FastProperty.IntProperty("niws.restclient.responseCache.updateThreadPool.maxPoolSize", 20).get();
            int poolKeepAliveTime = new FastProperty.IntProperty("niws.restclient.responseCache.updateThreadPool.keepAliveSeconds", 60).get();
            int maxQueueSize = new FastProperty.IntProperty("niws.restclient.responseCache.updateThreadPool.maxQueueSize", Integer.MAX_VALUE).get();
            NFExecutorPool pool = new NFExecutorPool("niws.restclient.responseCache.updateThreadPool", poolMinThreads, poolMaxThreads, 
            		poolKeepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(maxQueueSize));
            // DiscardPolicy drops a rejected task without telling the submitter, so callers get no
            // exception.
            pool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
            return pool;
    	}
    }

	
	private static final ConcurrentHashMap<String, IResponseCache> cacheInstances = new ConcurrentHashMap<String, IResponseCache>();
	
	private static IResponseCache createCache(String restClientName) {
		try {
            // The configured class must have a public constructor taking one String, the client
            // name; otherwise getConstructor throws.
            String className = NetflixConfiguration.getConfigInstance().getString("niws.restclient.responseCache.cacheImpl", "com.netflix.niws.client.ResponseCacheDefaultImpl");
            IResponseCache cacheImpl = (IResponseCache) Class.forName(className)
									.getConstructor(new Class[] {String.class})
									.newInstance(new Object[] {restClientName});
            // A failure to register with the monitor registry is only logged, so the cache is
            // still returned.
            try {
				MonitorRegistry.getInstance().registerObject(cacheImpl);
			} catch (Throwable e) {
				log.warn("Error while registering Monitored Resource",e);
			}
            return cacheImpl;
		} catch (Exception e) {
			// Reflection failures, such as an unknown class, no String constructor or a class that
			// is not an IResponseCache, all surface as this RuntimeException.
			throw new RuntimeException("Unable to instantiate cache implentation class", e);
		}
		
	}
	
	public static IResponseCache getResponseCache(String restClientName) {
		IResponseCache cache = cacheInstances.get(restClientName);
		// Two threads can both miss and both create a cache; putIfAbsent keeps the first one
		// stored and the other thread returns that one, discarding its own.
		if (cache == null) {
			cache = createCache(restClientName);
			IResponseCache prev = cacheInstances.putIfAbsent(restClientName, cache);
			if (prev != null) {
				return prev;
			}
		}
		return cache;
	}

	public static NFExecutorPool getCacheUpdateThreadPool() {
		return FieldHolder.pool;
	}
}
