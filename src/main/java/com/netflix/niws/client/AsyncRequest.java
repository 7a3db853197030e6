package com.netflix.niws.client;

import java.net.URI;

/**
 * A request of a batch run by {@link RestClient#batchAsyncExecute(BatchAsyncRequest)}.
 */
public class AsyncRequest extends Request {

    public AsyncRequest(RestClient.Verb verb, URI theUrl) {
        super(verb, theUrl);
    }
}
