/*
 * Gives each of the five client-execution callbacks an empty body, so a subclass such as
 * HystrixTracker or BidirectionalContextUpdateListener overrides only the events it needs and the
 * others do nothing. Being abstract, it cannot be registered as it stands, only through a
 * subclass.
 */
package com.netflix.niws.client;

import com.netflix.client.ClientExecuteContext;
import com.netflix.client.ClientExecutionEventListener;
import com.netflix.niws.client.http.HttpClientRequest;

/**
 * A listener of the RestClient's calls that ignores every event; subclasses override the ones
 * they need.
 */
public abstract class AbstractClientExceutionEventListener implements ClientExecutionEventListener<HttpClientRequest, NFClientResponse> {

    @Override
    public void executionStarting(HttpClientRequest request, ClientExecuteContext context) {
    }

    @Override
    public void onFinalResponseReceived(HttpClientRequest request, NFClientResponse response, ClientExecuteContext context) {
    }

    @Override
    public void onFinalException(HttpClientRequest request, Throwable e, ClientExecuteContext context) {
    }

    @Override
    public void executionStartingOnServer(HttpClientRequest request, ClientExecuteContext context) {
    }

    @Override
    public void onException(HttpClientRequest request, Throwable e, ClientExecuteContext context) {
    }
}
