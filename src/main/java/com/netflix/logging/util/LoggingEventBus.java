/*
 * Process-wide singleton that delivers logging events to registered handlers asynchronously,
 * through a Guava AsyncEventBus backed by a bounded pool of daemon threads. Handlers are
 * registered first and events are then posted, and delivery runs on the dispatcher threads. When
 * both the pool and its queue are full, new deliveries are silently dropped. Two atomic counters
 * track registrations and posts for monitoring.
 */
package com.netflix.logging.util;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;
import com.netflix.util.concurrent.MonitoredThreadPoolExecutor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class LoggingEventBus {
    private static final DynamicPropertyFactory PROP_FACTORY = DynamicPropertyFactory.getInstance();
    /**
     * These properties are read only in the constructor, so changing them after the singleton is
     * built does not resize the pool.
     */
    private static final DynamicIntProperty MAX_EVENTBUS_DISPATCHER_THREAD = PROP_FACTORY.getIntProperty("netflix.logging.eventbus.max.dispatcher.thread", 5);
    private static final DynamicIntProperty MAX_EVENTBUS_DISPATCHER_QUEUE_LENGTH = PROP_FACTORY.getIntProperty("netflix.logging.eventbus.max.dispatcher.queue.length", 10000);
    private static final DynamicIntProperty DISPATCHER_THREAD_KEEP_ALIVE_SECONDS = PROP_FACTORY.getIntProperty("netflix.logging.eventbus.dispatcher.thread.keep.alive.second", 10);

    // Metrics
    private AtomicInteger handlerCount = new AtomicInteger(0);
    private AtomicLong eventCount = new AtomicLong(0);

    private EventBus eventBus;

    private LoggingEventBus() {

        // Set the limit on the dispatcher thread pool. Use a bounded queue so that a growing event backlog
        // can not exhaust memory.
        ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("LogEventBusDispatcherThread-%d")
                .setDaemon(true)
                .build();
        // With a bounded queue the pool grows past its single core thread only once the queue is
        // full. With the defaults, up to 10000 tasks queue first, then threads grow to 5, and any
        // task after that is discarded.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                1, // Number of core threads to keep alive.
                MAX_EVENTBUS_DISPATCHER_THREAD.get(), // Max number of threads in the executor service
                DISPATCHER_THREAD_KEEP_ALIVE_SECONDS.get(), // Keep alive duration. Terminate any thread that is idle after this time.
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(MAX_EVENTBUS_DISPATCHER_QUEUE_LENGTH.get()),
                threadFactory,
                new ThreadPoolExecutor.DiscardPolicy()   // If max queue limit is hit, simply discard any
                // more event delivery request
        );

        eventBus = new AsyncEventBus(new MonitoredThreadPoolExecutor("LoggingEventTrackingPool", executor));
    }

    /**
     * Declared after the static properties, so they are already set when the constructor reads
     * them.
     */
    private final static LoggingEventBus INSTANCE = new LoggingEventBus();

    public static LoggingEventBus getInstance() {
        return INSTANCE;
    }

    public void register(LoggingEventHandler handler) {
        eventBus.register(handler);
        // The count rises on every call, so registering the same handler twice counts twice.
        handlerCount.incrementAndGet();
    }

    public void unregister(LoggingEventHandler handler) {
        // If this call throws, the count below is not decremented.
        eventBus.unregister(handler);
        handlerCount.decrementAndGet();
    }

    public void post(LoggingEvent event) {
        eventBus.post(event);
        // The event is counted after the handoff, so events later discarded by a full pool still
        // count as published.
        eventCount.incrementAndGet();
    }

    @Monitor(name = "registeredHandlerCount", type = DataSourceType.GAUGE)
    public int getHandlerCount() {
        return handlerCount.get();
    }

    @Monitor(name = "publishedEventCount", type = DataSourceType.COUNTER)
    public long getEventCount() {
        return eventCount.get();
    }
}
