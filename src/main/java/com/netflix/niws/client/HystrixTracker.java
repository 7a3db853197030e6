/*
 * Counts a RestClient's calls by how they end, using the final-response and final-exception
 * events. The counters are atomic because calls can end on different threads. toString reports
 * both counts under the client's name.
 */
package com.netflix.niws.client;

import java.util.concurrent.atomic.AtomicLong;

import com.netflix.client.ClientExecuteContext;
import com.netflix.niws.client.http.HttpClientRequest;

/**
 * Counts the calls of a RestClient that end in a response and those that end in an exception,
 * for the dependency (circuit breaker) reports.
 */
public class HystrixTracker extends AbstractClientExceutionEventListener {

    private final RestClient restClient;
    private final AtomicLong successes = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();

    public HystrixTracker(RestClient restClient) {
        this.restClient = restClient;
    }

    @Override
    public void onFinalResponseReceived(HttpClientRequest request, NFClientResponse response, ClientExecuteContext context) {
        // Every final response counts as a success whatever its status, so a 503 response is
        // counted here too.
        successes.incrementAndGet();
    }

    @Override
    public void onFinalException(HttpClientRequest request, Throwable e, ClientExecuteContext context) {
        // Only the final exception counts, not the per-attempt onException events, so a call that
        // was retried and then failed adds one.
        failures.incrementAndGet();
    }

    public long getSuccessCount() {
        return successes.get();
    }

    public long getFailureCount() {
        return failures.get();
    }

    @Override
    public String toString() {
        return "HystrixTracker[" + restClient.getRestClientName() + ": successes=" + successes + ", failures=" + failures + "]";
    }
}
