package com.netflix.geoclient.dao.pipeline;

/**
 * Information about a request to be sent back to the host provider
 */
public class HostProviderStat {
    /**
     * Immutable outcome of one request, handed to HostProvider.addEndRequestStat.
     */
    private final boolean wasSuccessful;
    private final long requestTime;

    public HostProviderStat(boolean wasSuccessful, long requestTime) {
        this.wasSuccessful = wasSuccessful;
        this.requestTime = requestTime;
    }

    public boolean wasSuccessful() {
        return wasSuccessful;
    }

    public long getRequestTime() {
        return requestTime;
    }
}
