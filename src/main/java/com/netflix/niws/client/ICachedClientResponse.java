package com.netflix.niws.client;

/**
 * A response kept in the response cache, with its max age (seconds) and its expiration (epoch
 * milliseconds).
 */
public interface ICachedClientResponse extends IClientResponse {

    long getExpiration();

    void setExpiration(long expiration);

    long getMaxAge();

    void setMaxAge(long maxAge);
}
