/*
 * Runs a loop that takes each ReadTimeoutTask from a DelayQueue once its read timeout has passed
 * and calls timedOut on it, until the thread is interrupted; tasks removed beforehand never fire.
 */
package com.netflix.geoclient.dao.pipeline;

import java.util.concurrent.DelayQueue;

class ReadTimeoutExecutor implements Runnable {

    private final DelayQueue<ReadTimeoutTask> queue = new DelayQueue<ReadTimeoutTask>();

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                ReadTimeoutTask task = queue.take();
                task.timedOut();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void add(ReadTimeoutTask task) {
        queue.add(task);
    }

    void remove(ReadTimeoutTask task) {
        queue.remove(task);
    }
}
