package com.netflix.niws.client;

import java.util.Iterator;
import java.util.List;

/**
 * The pending responses of a batch, in the order of its requests.
 */
public class BatchAsyncResponse implements Iterable<AsyncResponse> {

    private final List<AsyncResponse> asyncResponses;

    public BatchAsyncResponse(List<AsyncResponse> asyncResponses) {
        this.asyncResponses = asyncResponses;
    }

    @Override
    public Iterator<AsyncResponse> iterator() {
        return asyncResponses.iterator();
    }
}
