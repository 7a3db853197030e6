/*
 * Collects a batch's requests in the order they are added; addRequest returns the batch so calls
 * can be chained. getAsyncRequests hands out the list itself, so changes to it change the batch.
 */
package com.netflix.niws.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The requests of a batch; each runs on the client's executor pool.
 */
public class BatchAsyncRequest implements Iterable<AsyncRequest> {

    private final List<AsyncRequest> asyncRequests = new ArrayList<AsyncRequest>();

    public BatchAsyncRequest addRequest(AsyncRequest request) {
        asyncRequests.add(request);
        return this;
    }

    public List<AsyncRequest> getAsyncRequests() {
        return asyncRequests;
    }

    @Override
    public Iterator<AsyncRequest> iterator() {
        return asyncRequests.iterator();
    }
}
