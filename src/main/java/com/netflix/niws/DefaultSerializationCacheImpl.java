/*
 * Caches the serialized bytes of payloads, keyed by payload and content type, so a repeated body
 * is serialized once. A Builder creates the instance with a Guava cache builder bounded by size
 * and access expiry and an optional allow-list of HTTP method and path pairs read from a property,
 * then registers the @Monitor getters with Servo. The Guava cache itself is built lazily on the
 * first getSerializationCache call and held in an AtomicReference that every other method reads.
 * Until that call, removal and invalidation do nothing and the statistics getters return fixed
 * defaults.
 */
package com.netflix.niws;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.netflix.config.FastProperty;
import com.netflix.http.INFHttpClient;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;
import com.netflix.servo.monitor.Counter;
import com.netflix.servo.monitor.Monitors;
import com.netflix.util.Pair;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class DefaultSerializationCacheImpl implements PayloadSerializationCache {
    public static final class Builder {
        private DefaultSerializationCacheImpl instance;

        public Builder() {
            this.instance = new DefaultSerializationCacheImpl();
        }

        /**
         * Replaces the default builder; it only matters if called before the first
         * getSerializationCache, because the cache is built from whatever builder is set at that
         * moment.
         */
        public Builder setCacheBuilder(CacheBuilder<Object, Object> builder) {
            instance.builder = builder;
            return this;
        }

        /**
         * Stores a copy of the given set, so later changes to the caller's set do not alter which
         * requests are cachable.
         */
        public Builder setCachableMethodAndPath(Set<Pair<INFHttpClient.Verb, String>> methodAndPath) {
            instance.cachableMethodPath = new HashSet<Pair<INFHttpClient.Verb, String>>(methodAndPath);
            return this;
        }

        /**
         * A registration failure is only logged, and the instance is returned either way.
         */
        public DefaultSerializationCacheImpl build() {
            try {
                Monitors.registerObject(instance);
            } catch (Throwable e) {
                log.warn("Error while registering Monitored Resource", e);
            }
            return instance;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private CacheBuilder<Object, Object> builder = null;

    /**
     * Largest serialized size, in bytes, that is kept in the cache; the default 200 * 2560 is
     * 512000 bytes, and a value of zero or less turns the limit off.
     */
    private static final FastProperty.IntProperty MAX_SIZE_PER_ENTRY_PROP = new FastProperty.IntProperty(
            "niws.provider.defaultSerializationCacheImpl.maxSerializedBytesPerObject", 200 * 2560);
    private static final FastProperty.IntProperty MAX_SIZE_PROP = new FastProperty.IntProperty(
            "niws.provider.defaultSerializationCacheImpl.maxCacheSize", 1000);
    private static final FastProperty.IntProperty EXPIRE_AFTER_ACCESS_SECONDS_PROP = new FastProperty.IntProperty(
            "niws.provider.defaultSerializationCacheImpl.expireAfterAccessSeconds", 60 * 5);

    private AtomicReference<LoadingCache<PayloadCacheKey, byte[]>> ref = new AtomicReference<LoadingCache<PayloadCacheKey, byte[]>>();

    private Set<Pair<INFHttpClient.Verb, String>> cachableMethodPath = null;

    private static ILog LOGGER = LogManager.getLogger(DefaultSerializationCacheImpl.class);

    private static final FastProperty.StringProperty CASHABLE_METHOD_PATH_PROP = new FastProperty.StringProperty(
            "niws.provider.defaultSerializationCacheImpl.cachableMethodPath", null);

    private static final String CACHE_COUNTER = "CACHE_ATTEMPT";
    private static final String CACHE_MISS_COUNTER = "CACHE_MISS";
    private static final String CACHE_TOO_LARGE_COUNTER = "CACHE_SIZE_TOO_LARGE";

    private static ILog log = LogManager.getLogger(DefaultSerializationCacheImpl.class);

    /**
     * Largest serialized length seen, in bytes, including results too big to keep; it only ever
     * grows.
     */
    private final AtomicInteger largestSize = new AtomicInteger(0);

    private Counter cacheAttemptCounter = Monitors.newCounter(CACHE_COUNTER);
    private Counter cacheMissCounter = Monitors.newCounter(CACHE_MISS_COUNTER);
    private Counter cacheSizeTooLargeCounter = Monitors.newCounter(CACHE_TOO_LARGE_COUNTER);

    private DefaultSerializationCacheImpl() {
        builder = CacheBuilder.newBuilder().maximumSize(MAX_SIZE_PROP.get())
                .expireAfterAccess(EXPIRE_AFTER_ACCESS_SECONDS_PROP.get(), TimeUnit.SECONDS).recordStats();
        cachableMethodPath = getCachableMethodAndPathFromProperties();
    }

    private Set<Pair<INFHttpClient.Verb, String>> getCachableMethodAndPathFromProperties() {

        // Expects a comma-separated list such as "GET /query, POST /search", which yields the
        // pairs (GET, "/query") and (POST, "/search"); a null or empty value leaves the set null,
        // which isCachable treats as allowing every request.
        String s = CASHABLE_METHOD_PATH_PROP.get();
        if (s == null || s.length() == 0) {
            return null;
        }
        String[] pairs = s.split(",");
        if (pairs.length == 0) {
            return null;
        }
        Set<Pair<INFHttpClient.Verb, String>> result = new HashSet<Pair<INFHttpClient.Verb, String>>();

        for (String pair : pairs) {
            // Each entry is trimmed and split on single whitespace characters; the first field is
            // upper-cased into a Verb, the second is the path, and any further fields are ignored.
            // Fewer than two fields, or an unknown verb name, throws IllegalArgumentException out
            // of the constructor and so out of newBuilder.
            String[] fields = pair.trim().split("\\s");
            if (fields.length < 2) {
                throw new IllegalArgumentException(pair
                        + " is not a recognized \"HTTPMETHOD PATH\" pair, e.g. \"GET /query \"");
            }
            result.add(new Pair<INFHttpClient.Verb, String>(INFHttpClient.Verb.valueOf(fields[0].toUpperCase()), fields[1]));
        }
        return result;
    }

    private static PayloadCacheKey getCacheKey(IPayload object, String contentType) {
        return new PayloadCacheKey(object, contentType);
    }

    /* (non-Javadoc)
     * @see com.netflix.niws.PayloadSerializationCache#getSerializationCache(com.netflix.niws.IPayload, java.lang.String, com.netflix.niws.Serializer)
     */
    @Override
    public byte[] getSerializationCache(IPayload object, String contentType, final Serializer serializer) {

        // compareAndSet keeps whichever cache was stored first, so threads racing here all go on
        // to use the one read back from ref. The loader captures this first call's serializer, but
        // the lookups below pass their own Callable, so on a miss it is each call's serializer
        // that produces the bytes.
        if (ref.get() == null) {
            LoadingCache<PayloadCacheKey, byte[]> cache = builder
                    .build(new CacheLoader<PayloadCacheKey, byte[]>() {
                        public byte[] load(PayloadCacheKey key) throws Exception {
                            cacheMissCounter.increment();
                            byte[] result = serializer.serialize(key.getPayload(), key
                                    .getContentType());
                            key.releasePayloadReference();
                            return result;
                        }
                    });
            ref.compareAndSet(null, cache);
        }
        cacheAttemptCounter.increment();
        LoadingCache<PayloadCacheKey, byte[]> outputCache = ref.get();

        byte[] output = null;
        try {
            final PayloadCacheKey cacheKey = getCacheKey(object, contentType);
            // On a miss Guava runs this Callable for the key; it counts the miss, serializes, and
            // releases the key's payload reference only after serialize has read the payload
            // through the key.
            output = outputCache.get(cacheKey, new Callable<byte[]>() {
                public byte[] call() throws Exception {
                    cacheMissCounter.increment();
                    byte[] result = serializer.serialize(cacheKey.getPayload(), cacheKey.getContentType());
                    cacheKey.releasePayloadReference();
                    return result;
                }
            });
            // An oversized result is still returned to this caller but removed from the cache, so
            // it is serialized again next time; with the 512000-byte default, a 600000-byte result
            // is returned, invalidated and counted.
            if (output != null && MAX_SIZE_PER_ENTRY_PROP.get() > 0
                    && output.length > MAX_SIZE_PER_ENTRY_PROP.get()) {
                outputCache.invalidate(cacheKey);
                cacheSizeTooLargeCounter.increment();
            }
            if (output != null) {
                // Lock-free maximum: the loop retries only while the new length exceeds the last
                // value read and another thread changed it in between; a smaller length leaves it
                // untouched.
                int prev = largestSize.get();
                while (output.length > prev && !largestSize.compareAndSet(prev, output.length)) {
                    prev = largestSize.get();
                }
            }
        } catch (Throwable e) {
            // Any failure, including serializer exceptions that Guava wraps, is logged instead of
            // thrown, and null is returned when the lookup itself failed.
            LOGGER.warn("Exception while retrieving serialization cache", e);
        }

        return output;
    }

    /* (non-Javadoc)
     * @see com.netflix.niws.PayloadSerializationCache#isCachable(com.netflix.http.INFHttpClient.Verb, java.lang.String, com.netflix.niws.IPayload, java.lang.String)
     */
    @Override
    public boolean isCachable(INFHttpClient.Verb httpMethod, String path, IPayload object, String contentType) {
        // The exact method and path pair must be in the allow-list, so (GET, "/query/") does not
        // match an entry for (GET, "/query"); the payload and content type are not consulted.
        if (cachableMethodPath != null && !cachableMethodPath.contains(new Pair<INFHttpClient.Verb, String>(httpMethod, path))) {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see com.netflix.niws.PayloadSerializationCache#removeSerializationCache(com.netflix.niws.IPayload, java.lang.String)
     */
    @Override
    public void removeSerializationCache(IPayload object, String contentType) {
        // Only the entry for this payload and content type is dropped.
        if (ref.get() != null) {
            ref.get().invalidate(getCacheKey(object, contentType));
        }
    }

    public void invalidateAll() {
        if (ref.get() != null) {
            ref.get().invalidateAll();
        }
    }

    /**
     * These counts come from Guava's recordStats, which the default builder enables; a builder
     * supplied through setCacheBuilder without recordStats reports zeros.
     */
    @Monitor(name = "guavaCacheAttemptsCount", type = DataSourceType.COUNTER)
    public long getNumAttempts() {
        if (ref.get() == null) {

            return 0;
        }
        return ref.get().stats().requestCount();
    }

    @Monitor(name = "guavaCacheMissCount", type = DataSourceType.COUNTER)
    public long getNumMisses() {
        if (ref.get() == null) {
            return 0;
        }
        return ref.get().stats().missCount();
    }

    @Monitor(name = "guavaCacheEvictionCount", type = DataSourceType.COUNTER)
    public long getNumEvictions() {
        if (ref.get() == null) {
            return 0;
        }
        return ref.get().stats().evictionCount();
    }

    @Monitor(name = "guavaCacheLoadCount", type = DataSourceType.COUNTER)
    public long getLoadCount() {
        if (ref.get() == null) {
            return 0;
        }
        return ref.get().stats().loadCount();
    }

    @Monitor(name = "guavaCacheHitRatio", type = DataSourceType.GAUGE)
    public int getHitPercentage() {
        if (ref.get() == null) {
            return 0;
        }
        // hitRate is a fraction that is truncated to a whole percent, so 0.756 becomes 75.
        return (int) (ref.get().stats().hitRate() * 100);
    }

    @Monitor(name = "guavaCacheMissRatio", type = DataSourceType.GAUGE)
    public int getMissPercentage() {
        if (ref.get() == null) {
            return 100;
        }
        return (int) (ref.get().stats().missRate() * 100);
    }

    @Monitor(name = "numEntriesInCache", type = DataSourceType.GAUGE)
    public long getNumEntriesInCache() {
        if (ref.get() == null) {
            return 0;
        }
        return ref.get().size();
    }

    @Monitor(name = "largestCacheSizeAttempted", type = DataSourceType.GAUGE)
    public int getLargestCacheSizeAttempted() {
        return largestSize.get();
    }
}
