/*
 * Stand-in for the outside stats DataPublisher: publishes a DataDistribution at a fixed interval
 * on a daemon thread.
 */
package com.netflix.stats.distribution;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class DataPublisher {

    private final DataDistribution distribution;
    private final long intervalMillis;
    private ScheduledExecutorService executor;

    public DataPublisher(DataDistribution distribution, long intervalMillis) {
        this.distribution = distribution;
        this.intervalMillis = intervalMillis;
    }

    public synchronized void start() {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "DataPublisher");
                t.setDaemon(true);
                return t;
            }
        });
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                distribution.publish();
            }
        }, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
