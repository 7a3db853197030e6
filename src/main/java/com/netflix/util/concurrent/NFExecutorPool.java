package com.netflix.util.concurrent;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A ThreadPoolExecutor whose threads are named after the pool ("name-1", "name-2", ...).
 */
public class NFExecutorPool extends ThreadPoolExecutor {
    private final String name;

    /**
     * Daemon threads, so the pool does not keep the JVM alive.
     */
    public NFExecutorPool(String name, int minThreads, int maxThreads, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> queue) {
        super(minThreads, maxThreads, keepAliveTime, unit, queue, new NamedThreadFactory(name, true));
        this.name = name;
    }

    /**
     * An unbounded queue, which a pool fills only once maxThreads threads are busy. When minThreads
     * is below maxThreads, a thread idle for 60 seconds ends.
     */
    public NFExecutorPool(String name, int minThreads, int maxThreads, boolean daemon) {
        super(maxThreads, maxThreads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(name, daemon));
        allowCoreThreadTimeOut(minThreads < maxThreads);
        this.name = name;
    }

    /**
     * Sizes the pool from {@code prefix.corePoolSize} (default 1), {@code prefix.maxPoolSize}
     * (default 10) and {@code prefix.keepAliveSeconds} (default 60); the prefix also names it.
     */
    public NFExecutorPool(Properties props, String prefix, BlockingQueue<Runnable> queue) {
        this(prefix, getProp(props, prefix, "corePoolSize", 1), getProp(props, prefix, "maxPoolSize", 10),
                getProp(props, prefix, "keepAliveSeconds", 60), TimeUnit.SECONDS, queue);
    }

    public String getName() {
        return name;
    }

    /**
     * @return the integer value of {@code prefix.key} in props, or defaultValue when it is unset
     *     or not a number
     */
    public static int getProp(Properties props, String prefix, String key, int defaultValue) {
        String value = props.getProperty(prefix + "." + key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static final class NamedThreadFactory implements ThreadFactory {
        private final String name;
        private final boolean daemon;
        private final AtomicInteger count = new AtomicInteger();

        NamedThreadFactory(String name, boolean daemon) {
            this.name = name;
            this.daemon = daemon;
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(daemon);
            return t;
        }
    }
}
