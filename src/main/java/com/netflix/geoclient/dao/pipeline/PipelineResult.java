/*
 * Outcome of one pipeline request: either geo data or a GeoClientException, plus the client that
 * produced it, which is null for results the executor makes itself such as a read timeout. Each
 * constructor fills one side and nulls the other, and hasException alone decides which side
 * applies.
 */
package com.netflix.geoclient.dao.pipeline;

import com.netflix.geoclient.GeoClientException;
import com.netflix.geoclient.GeoData;

public class PipelineResult {
    private final PipelineClient client;
    private final GeoData data;
    private final GeoClientException exception;

    public PipelineResult(PipelineClient client, GeoData data) {
        this.client = client;
        this.data = data;
        this.exception = null;
    }

    public PipelineResult(PipelineClient client, GeoClientException exception) {
        this.client = client;
        this.data = null;
        this.exception = exception;
    }

    public GeoData getData() {
        return data;
    }

    /**
     * A data result built with null data still reports no exception.
     */
    public boolean hasException() {
        return exception != null;
    }

    public GeoClientException getException() {
        return exception;
    }

    public PipelineClient getClient() {
        return client;
    }

    @Override
    public String toString() {
        return "PipelineResult{" +
                "client=" + client +
                ", data=" + data +
                ", exception=" + exception +
                "} " + super.toString();
    }
}
