// Stand-in for the outside HTTP client library's Apache HttpClient 4 retry handler: retries up to
// the retry count, sleeping the attempt number times the sleep factor (ms) before each retry.
package com.netflix.http4;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

public class NFHttpMethodRetryHandler extends DefaultHttpRequestRetryHandler {

    private final int sleepTimeFactorMs;

    public NFHttpMethodRetryHandler(String httpClientName, int retryCount, boolean requestSentRetryEnabled, int sleepTimeFactorMs) {
        super(retryCount, requestSentRetryEnabled);
        this.sleepTimeFactorMs = sleepTimeFactorMs;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        boolean retry = super.retryRequest(exception, executionCount, context);
        if (retry && sleepTimeFactorMs > 0) {
            try {
                Thread.sleep((long) executionCount * sleepTimeFactorMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return retry;
    }
}
