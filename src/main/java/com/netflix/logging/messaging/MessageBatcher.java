package com.netflix.logging.messaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.netflix.config.FastProperty;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

/**
 * Collects objects in a bounded queue and hands them in batches to a {@link MessageProcessor}
 * on worker threads. A batch is handed on when it holds batcher.&lt;name&gt;.batch.maxMessages
 * objects or when batcher.&lt;name&gt;.batch.maxDelay seconds have passed since its first object.
 * The queue holds at most batcher.&lt;name&gt;.queue.maxMessages objects, and
 * batcher.&lt;name&gt;.maxThreads threads run the processor.
 */
public class MessageBatcher<T> {
    private static final ILog LOGGER = LogManager.getLogger(MessageBatcher.class);

    private final String name;
    private final MessageProcessor<T> processor;
    private final BlockingQueue<T> queue;
    private final int maxMessages;
    private final long maxDelayNanos;
    private final ThreadPoolExecutor processorPool;
    private final Thread collector;
    private volatile boolean shutdown = false;
    private final ReentrantReadWriteLock shutdownLock = new ReentrantReadWriteLock();

    public MessageBatcher(String name, MessageProcessor<T> processor) {
        this.name = name;
        this.processor = processor;
        String prefix = "batcher." + name + ".";
        this.queue = new ArrayBlockingQueue<T>(Math.max(1,
                new FastProperty.IntProperty(prefix + "queue.maxMessages", 10000).get()));
        this.maxMessages = Math.max(1, new FastProperty.IntProperty(prefix + "batch.maxMessages", 30).get());
        this.maxDelayNanos = (long) (new FastProperty.DoubleProperty(prefix + "batch.maxDelay", 0.5).get() * 1e9);
        int maxThreads = Math.max(1, new FastProperty.IntProperty(prefix + "maxThreads", 1).get());
        ThreadFactory threads = new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "MessageBatcher-" + MessageBatcher.this.name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
        // With every processor thread busy and a batch waiting for one, the collector processes the
        // next batch itself, so the queue fills up (and isBlocking turns true) instead of batches
        // piling up.
        this.processorPool = new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(maxThreads), threads, new ThreadPoolExecutor.CallerRunsPolicy());
        this.collector = threads.newThread(new Runnable() {
            public void run() {
                collect();
            }
        });
        this.collector.start();
    }

    /**
     * Queues the object; returns false (and drops it) when the queue is full or the batcher is stopped.
     */
    public boolean process(T message) {
        shutdownLock.readLock().lock();
        try {
            if (shutdown) {
                return false;
            }
            return queue.offer(message);
        } finally {
            shutdownLock.readLock().unlock();
        }
    }

    /**
     * Queues the objects; returns false if any of them were dropped because the queue was full.
     */
    public boolean process(List<T> messages) {
        return process(messages, false);
    }

    /**
     * Queues the objects. With sync set, waits for room in the queue instead of dropping them.
     */
    public boolean process(List<T> messages, boolean sync) {
        boolean all = true;
        for (T message : messages) {
            shutdownLock.readLock().lock();
            try {
                if (shutdown) {
                    return false;
                }
                if (sync) {
                    try {
                        queue.put(message);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                } else if (!queue.offer(message)) {
                    all = false;
                }
            } finally {
                shutdownLock.readLock().unlock();
            }
        }
        return all;
    }

    /**
     * Hands the object to the processor on the calling thread.
     */
    public void processSync(T message) {
        processor.process(new ArrayList<T>(Collections.singletonList(message)));
    }

    /**
     * True when the queue is full, so callers should process synchronously rather than lose objects.
     */
    public boolean isBlocking() {
        return queue.remainingCapacity() == 0;
    }

    /**
     * Number of objects waiting in the queue.
     */
    public int getSize() {
        return queue.size();
    }

    /**
     * Stops taking objects, hands on what is queued and waits for the processors to finish.
     */
    public void stop() {
        shutdownLock.writeLock().lock();
        try {
            shutdown = true;
        } finally {
            shutdownLock.writeLock().unlock();
        }
        collector.interrupt();
        try {
            collector.join(60000);
            processorPool.shutdown();
            processorPool.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void collect() {
        while (!shutdown) {
            List<T> batch = new ArrayList<T>(maxMessages);
            try {
                batch.add(queue.take());
                long deadline = System.nanoTime() + maxDelayNanos;
                while (batch.size() < maxMessages) {
                    long wait = deadline - System.nanoTime();
                    T next = wait > 0 ? queue.poll(wait, TimeUnit.NANOSECONDS) : queue.poll();
                    if (next == null) {
                        break;
                    }
                    batch.add(next);
                }
            } catch (InterruptedException e) {
                // stop() interrupts; the loop ends since shutdown is set
            }
            if (!batch.isEmpty()) {
                dispatch(batch);
            }
        }
        // hand on what is left at stop
        List<T> rest = new ArrayList<T>();
        queue.drainTo(rest);
        for (int i = 0; i < rest.size(); i += maxMessages) {
            dispatch(new ArrayList<T>(rest.subList(i, Math.min(rest.size(), i + maxMessages))));
        }
    }

    private void dispatch(final List<T> batch) {
        processorPool.execute(new Runnable() {
            public void run() {
                try {
                    processor.process(batch);
                } catch (Throwable th) {
                    LOGGER.error("Batcher " + name + " failed to process a batch of " + batch.size(), th);
                }
            }
        });
    }
}
