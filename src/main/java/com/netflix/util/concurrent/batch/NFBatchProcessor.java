package com.netflix.util.concurrent.batch;

/**
 * A Batch Processor of Batchables!
 *
 */
public abstract class NFBatchProcessor {

    // Batch Processing Stuff. Must be init'd by implementaion
    private static volatile NFBatchProcessor msSharedBatchProcessor = null;

    protected NFBatchProcessor() {}

    public static NFBatchProcessor getSharedProcessor() {
        return msSharedBatchProcessor;
    }

    protected static final synchronized void setSharedProcessor( NFBatchProcessor processor,
            int initialThreads) {
        // The first non-null processor wins. Later ones are ignored and never init'd, so they
        // start no threads.
        if ((msSharedBatchProcessor == null) && (processor != null)) {
            // init runs before the processor is published, so getSharedProcessor does not hand out
            // one without its queues.
            processor.init( initialThreads);
            msSharedBatchProcessor = processor;
        }
    }


    /*
     * Call me before submitting jobs!
     * This keeps the interal state of things good - the Implementation handled that.
     */
    protected abstract void init( int initialThreads);

    public static final void waitForIdleBatchProcessor() {
        // Does nothing before a shared processor is set.
        if (msSharedBatchProcessor != null) {
            msSharedBatchProcessor.waitUntilAllIdle();
        }
    }

    public static final void stopSharedProcessor() {
        if (msSharedBatchProcessor != null) {
            msSharedBatchProcessor.stopAll();
        }
    }

    public abstract void submitJob(Batchable job);

    public abstract void submitTimeStampedJob(Batchable job, long when);

    public abstract void waitUntilAllIdle();

    public abstract void stopAll();
    
    public abstract void pause();
    public abstract void resume();
    public abstract boolean isPaused();
}
