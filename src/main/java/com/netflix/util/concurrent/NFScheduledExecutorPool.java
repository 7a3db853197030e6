package com.netflix.util.concurrent;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * A ScheduledThreadPoolExecutor with a fixed number of daemon threads named after the pool.
 */
public class NFScheduledExecutorPool extends ScheduledThreadPoolExecutor {
    public NFScheduledExecutorPool(String name, int threads) {
        super(threads, new NFExecutorPool.NamedThreadFactory(name, true));
    }
}
