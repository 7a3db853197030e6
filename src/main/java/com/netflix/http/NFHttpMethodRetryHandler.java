package com.netflix.http;

import java.io.IOException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpMethod;

/**
 * Retries a failed HTTP method up to the retry count, sleeping the attempt number times the
 * sleep factor (milliseconds) before each retry.
 */
public class NFHttpMethodRetryHandler extends DefaultHttpMethodRetryHandler {

    private final int sleepTimeFactorMs;

    public NFHttpMethodRetryHandler(String httpClientName, int retryCount, boolean requestSentRetryEnabled, int sleepTimeFactorMs) {
        super(retryCount, requestSentRetryEnabled);
        this.sleepTimeFactorMs = sleepTimeFactorMs;
    }

    @Override
    public boolean retryMethod(HttpMethod method, IOException exception, int executionCount) {
        boolean retry = super.retryMethod(method, exception, executionCount);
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
