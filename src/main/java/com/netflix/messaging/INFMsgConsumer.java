package com.netflix.messaging;

import java.util.concurrent.Callable;

/**
 * As a Callable, a consumer can be submitted to an ExecutorService, and its Integer result is
 * returned through a Future.
 */
public interface INFMsgConsumer<T> extends Callable<Integer> {

    /**
     * Redeclared from Callable only to carry the annotation.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    Integer call() throws Exception;

    /**
     * Set the consumer batch size.
     *
     * @param size int
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void setBatchSize(int size);

    /**
     * Kill the consumer.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void kill();

    /**
     * Pause the consumer so that it stops receiving new messages.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void pause();

    /**
     * Resume the consumer so that it receives new messages again.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void resume();

    /**
     * Get the local message depth.
     *
     * @return int
     */
    int getMessageDepth();

    /**
     * Get the current queue depth.
     *
     * @return long
     */
    @SuppressWarnings({"UnusedDeclaration"})
    long getQueueDepth();
}
