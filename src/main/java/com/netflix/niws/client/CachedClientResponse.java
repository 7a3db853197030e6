/*
 * Keeps a server response for reuse: the headers are captured once and the entity as a byte array.
 * Every entity read starts again from those bytes, so an entry can be read any number of times.
 * Status and success are fixed at 200 and true, and the expiration and max age are set by whoever
 * stores the entry.
 */
package com.netflix.niws.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;

/**
 * A cached server response: the entity is kept as bytes and read again from them on each get.
 */
public class CachedClientResponse implements ICachedClientResponse {

    /**
     * Package-private so the cache can reach the wrapped response; it supplies the URI and the
     * Jersey response used to decode the bytes.
     */
    final NFClientResponse response;
    private final NFMultivaluedMap<String, String> headers;
    private final byte[] entity;
    private volatile long expiration;
    private volatile long maxAge;

    public CachedClientResponse(NFClientResponse response, byte[] entity) {
        this.response = response;
        // NFClientResponse.getHeaders builds a new map on each call, so this is a snapshot taken
        // once at construction.
        this.headers = response.getHeaders();
        this.entity = entity;
    }

    @Override
    public int getStatus() {
        return 200;
    }

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public NFMultivaluedMap<String, String> getHeaders() {
        return headers;
    }

    @Override
    public boolean hasEntity() {
        // A null array and an empty array both count as no entity.
        return entity != null && entity.length > 0;
    }

    @Override
    public <T> T getEntity(Class<T> c) throws NIWSClientException {
        // The wrapped Jersey response has a single entity stream; the lock keeps two threads from
        // swapping in fresh streams and decoding each other's at the same time.
        synchronized (response) {
            response.bcr.setEntityInputStream(new ByteArrayInputStream(entity));
            return response.getEntity(c);
        }
    }

    @Override
    public InputStream getRawEntity() {
        return new ByteArrayInputStream(entity);
    }

    @Override
    public URI getRequestedURI() {
        return response.getRequestedURI();
    }

    @Override
    public boolean isFromCache() {
        return true;
    }

    /**
     * Nothing is released, because the entity lives in memory.
     */
    @Override
    public void releaseResources() {
    }

    @Override
    public long getExpiration() {
        return expiration;
    }

    @Override
    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    @Override
    public long getMaxAge() {
        return maxAge;
    }

    @Override
    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    @Override
    public String toString() {
        return "CachedClientResponse[uri=" + getRequestedURI() + ", expiration=" + expiration + "]";
    }
}
