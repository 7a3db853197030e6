package com.netflix.niws.client;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import com.netflix.util.concurrent.NFFuture;

/**
 * The future of one request of a batch: runs the request through its client on the pool.
 */
public class AsyncResponseFuture extends NFFuture<IClientResponse> {

    public AsyncResponseFuture(final RestClient restClient, String name, int priority, Executor executor, final AsyncRequest request) {
        super(name, priority, executor, new Callable<IClientResponse>() {
            @Override
            public IClientResponse call() throws Exception {
                return restClient.execute(request);
            }
        });
    }
}
