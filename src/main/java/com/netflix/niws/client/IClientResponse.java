package com.netflix.niws.client;

import java.io.InputStream;
import java.net.URI;

/**
 * The response of a REST call made through the client.
 */
public interface IClientResponse {

    int getStatus();

    /** The status is 2xx. */
    boolean isSuccess();

    NFMultivaluedMap<String, String> getHeaders();

    boolean hasEntity();

    <T> T getEntity(Class<T> c) throws NIWSClientException;

    InputStream getRawEntity() throws NIWSClientException;

    URI getRequestedURI();

    boolean isFromCache();

    void releaseResources();
}
