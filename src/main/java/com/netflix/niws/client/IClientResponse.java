package com.netflix.niws.client;

import java.io.InputStream;
import java.net.URI;

/**
 * The response of a REST call made through the client.
 */
public interface IClientResponse {

    int getStatus();

    /** True for a 2xx status. */
    default boolean isSuccess() {
        int status = getStatus();
        return status >= 200 && status < 300;
    }

    NFMultivaluedMap<String, String> getHeaders();

    boolean hasEntity();

    <T> T getEntity(Class<T> c) throws NIWSClientException;

    InputStream getRawEntity() throws NIWSClientException;

    URI getRequestedURI();

    boolean isFromCache();

    void releaseResources();
}
