package com.netflix.niws.client.jerseyimpl;

import java.io.IOException;
import java.io.InputStream;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.core.header.InBoundHeaders;
import com.sun.jersey.spi.MessageBodyWorkers;

/**
 * A Jersey response whose connection is given back by {@link #releaseResources()}.
 */
public class BaseClientResponse extends ClientResponse {

    public BaseClientResponse(int status, InBoundHeaders headers, InputStream entity, MessageBodyWorkers workers) {
        super(status, headers, entity, workers);
    }

    /**
     * Closes the entity stream, which gives the connection back.
     */
    public void releaseResources() {
        InputStream in = getEntityInputStream();
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // already closed or broken: nothing to give back
            }
        }
    }
}
