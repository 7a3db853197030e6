/*
 * Contract for caching serialized payload bytes: isCachable decides whether a request qualifies,
 * getSerializationCache returns cached or freshly serialized bytes, and removeSerializationCache
 * drops an entry.
 */
package com.netflix.niws;

import com.netflix.http.INFHttpClient;

public interface PayloadSerializationCache {

    public abstract boolean isCachable(INFHttpClient.Verb httpMethod, String path,
            IPayload object, String contentType);

    public abstract byte[] getSerializationCache(IPayload object,
            String contentType, final Serializer serializer) throws Exception;

    public abstract void removeSerializationCache(IPayload object,
            String contentType);

}
