package com.netflix.niws.client;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the batches and requests run through {@link RestClient#batchAsyncExecute}.
 */
public class BatchASyncRestClientStats {

    private static final BatchASyncRestClientStats INSTANCE = new BatchASyncRestClientStats();

    private final AtomicLong numBatches = new AtomicLong();
    private final AtomicLong numRequests = new AtomicLong();

    public static BatchASyncRestClientStats getInstance() {
        return INSTANCE;
    }

    void noteBatch(int size) {
        numBatches.incrementAndGet();
        numRequests.addAndGet(size);
    }

    public long getNumBatches() {
        return numBatches.get();
    }

    public long getNumRequests() {
        return numRequests.get();
    }
}
