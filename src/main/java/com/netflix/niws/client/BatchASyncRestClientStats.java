package com.netflix.niws.client;

/**
 * The stats singleton that {@link RestClient} creates when its class loads.
 */
public class BatchASyncRestClientStats {

    private static final BatchASyncRestClientStats INSTANCE = new BatchASyncRestClientStats();

    public static BatchASyncRestClientStats getInstance() {
        return INSTANCE;
    }
}
