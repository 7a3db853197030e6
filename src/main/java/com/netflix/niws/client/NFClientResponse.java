/*
 * Adapts a Jersey ClientResponse to IClientResponse and IResponse. The receive time is taken at
 * construction, and the requested URI and trace are set by the caller afterwards. The wrapped
 * response is package-private so CachedClientResponse can swap its entity stream and reuse its
 * decoding.
 */
package com.netflix.niws.client;

import java.io.InputStream;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.netflix.client.IResponse;
import com.netflix.niws.client.jerseyimpl.BaseClientResponse;
import com.netflix.tracing.RequestTrace;
import com.sun.jersey.api.client.ClientResponse;

/**
 * The response of a call that went to a server: wraps the Jersey response.
 */
public class NFClientResponse implements IClientResponse, IResponse {

    final ClientResponse bcr;
    /**
     * This is used as the response date when the server sent no Date header.
     */
    private final long receivedTime = System.currentTimeMillis();
    private URI requestedURI;
    private RequestTrace requestTrace;

    public NFClientResponse(ClientResponse bcr) {
        this.bcr = bcr;
    }

    @Override
    public int getStatus() {
        return bcr.getStatus();
    }

    @Override
    public boolean isSuccess() {
        // For example, 204 counts as a success, while 304 and 199 do not.
        return getStatus() >= 200 && getStatus() < 300;
    }

    @Override
    public NFMultivaluedMap<String, String> getHeaders() {
        // A fresh copy is built on each call, so changing the returned map does not touch the
        // response.
        NFMultivaluedMap<String, String> headers = new NFMultivaluedMap<String, String>();
        for (Map.Entry<String, List<String>> e : bcr.getHeaders().entrySet()) {
            for (String v : e.getValue()) {
                headers.add(e.getKey(), v);
            }
        }
        return headers;
    }

    @Override
    public boolean hasEntity() {
        return bcr.hasEntity();
    }

    @Override
    public <T> T getEntity(Class<T> c) throws NIWSClientException {
        try {
            return bcr.getEntity(c);
        } catch (RuntimeException e) {
            throw new NIWSClientException("Unable to read the entity as " + c.getName(), e);
        }
    }

    @Override
    public InputStream getRawEntity() {
        return bcr.getEntityInputStream();
    }

    /**
     * The Date header of the response, or the time it was received.
     */
    public long getClientResponseDate() {
        Date date = bcr.getResponseDate();
        return date == null ? receivedTime : date.getTime();
    }

    @Override
    public URI getRequestedURI() {
        return requestedURI;
    }

    public void setRequestedURI(URI requestedURI) {
        this.requestedURI = requestedURI;
    }

    public void setNIWSRequestTrace(RequestTrace requestTrace) {
        this.requestTrace = requestTrace;
    }

    @Override
    public boolean isFromCache() {
        return false;
    }

    @Override
    public void releaseResources() {
        // A BaseClientResponse releases its own resources; any other response is closed.
        if (bcr instanceof BaseClientResponse) {
            ((BaseClientResponse) bcr).releaseResources();
        } else {
            bcr.close();
        }
    }

    @Override
    public String toString() {
        return "NFClientResponse[status=" + getStatus() + ", uri=" + requestedURI + "]";
    }
}
