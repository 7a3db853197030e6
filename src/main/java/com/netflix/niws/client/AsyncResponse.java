/*
 * Pairs one request of a batch with the future that runs it, and turns the future's failures into
 * NIWSClientException so callers handle a single checked exception type.
 */
package com.netflix.niws.client;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The pending response of one request of a batch.
 */
public class AsyncResponse {

    private final AsyncResponseFuture future;
    private final AsyncRequest request;

    public AsyncResponse(AsyncResponseFuture future, AsyncRequest request) {
        this.future = future;
        this.request = request;
    }

    public AsyncRequest getRequest() {
        return request;
    }

    public boolean isDone() {
        return future.isDone();
    }

    /**
     * Waits for the response; a failed call gives its NIWSClientException.
     */
    public IClientResponse getResponse() throws NIWSClientException {
        try {
            return future.get();
        } catch (ExecutionException e) {
            // An ExecutionException wraps what the request threw; a NIWSClientException is
            // unwrapped so its ErrorType survives, and anything else becomes a GENERAL one.
            throw toClientException(e);
        } catch (InterruptedException e) {
            throw new NIWSClientException(e);
        }
    }

    public IClientResponse getResponse(long timeout, TimeUnit unit) throws NIWSClientException {
        try {
            return future.get(timeout, unit);
        } catch (ExecutionException e) {
            throw toClientException(e);
        } catch (Exception e) {
            throw new NIWSClientException(e);
        }
    }

    private static NIWSClientException toClientException(ExecutionException e) {
        if (e.getCause() instanceof NIWSClientException) {
            return (NIWSClientException) e.getCause();
        }
        return new NIWSClientException(e.getCause());
    }
}
