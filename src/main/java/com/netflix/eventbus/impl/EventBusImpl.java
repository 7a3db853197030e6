/*
 * Routes published objects to the methods marked with @Subscribe on registered subscribers.
 * Registration builds one Consumer per method and records it both in consumers, keyed by
 * SubscriberInfo, and in subscribersByEvent, keyed by the declared event type. publish walks every
 * registered type the event is an instance of, so a subscriber to a supertype or interface also
 * receives events of its subclasses. Filters are kept per event type in eventFilters and per
 * consumer in each Consumer, and publish checks both. All shared state is held in concurrent maps
 * and copy-on-write sets, so registration, filter changes and publishing run without locks.
 */
package com.netflix.eventbus.impl;

import com.netflix.eventbus.spi.DynamicSubscriber;
import com.netflix.eventbus.spi.EventBus;
import com.netflix.eventbus.spi.EventFilter;
import com.netflix.eventbus.spi.InvalidSubscriberException;
import com.netflix.eventbus.spi.Subscribe;
import com.netflix.eventbus.spi.SubscriberInfo;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The event bus. Each subscriber method gets a {@link Consumer}: a bounded queue drained by its own
 * daemon thread (or, for {@link Subscribe#syncIfAllowed()} without batching, a direct call on the
 * publishing thread). An event reaches a subscriber if the filters of its event type and of the
 * subscriber both pass it; a set of filters passes an event if it is empty or any filter accepts.
 */
public class EventBusImpl implements EventBus {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventBusImpl.class);

    /**
     * Sets can be left empty after unregistering; publish and getAllRegisteredEventTypes skip
     * empty sets.
     */
    private final ConcurrentHashMap<Class<?>, CopyOnWriteArraySet<SubscriberInfo>> subscribersByEvent =
            new ConcurrentHashMap<Class<?>, CopyOnWriteArraySet<SubscriberInfo>>();
    /**
     * The registry of live subscriptions; publish delivers only to infos that still have an entry
     * here.
     */
    private final ConcurrentHashMap<SubscriberInfo, Consumer> consumers = new ConcurrentHashMap<SubscriberInfo, Consumer>();
    /**
     * Looked up by the subscriber's declared event type, not by the event's runtime class, so
     * filters added for a subclass do not affect subscribers of its supertype.
     */
    private final ConcurrentHashMap<Class<?>, CopyOnWriteArraySet<EventFilter>> eventFilters =
            new ConcurrentHashMap<Class<?>, CopyOnWriteArraySet<EventFilter>>();

    @Override
    public void publish(Object event) {
        if (null == event) {
            return;
        }
        // Every registered type is tested with isInstance. An event of class B extends A reaches
        // subscribers of both A and B, with A's type filters applied to A's subscribers and B's
        // type filters applied to B's.
        for (Map.Entry<Class<?>, CopyOnWriteArraySet<SubscriberInfo>> entry : subscribersByEvent.entrySet()) {
            if (!entry.getKey().isInstance(event) || entry.getValue().isEmpty()) {
                continue;
            }
            // When the type-level filters reject the event, every subscriber of that type is
            // skipped.
            if (!passes(eventFilters.get(entry.getKey()), event)) {
                continue;
            }
            for (SubscriberInfo subscriberInfo : entry.getValue()) {
                // The consumer can be null if it was unregistered between reading the set and this
                // lookup.
                Consumer consumer = consumers.get(subscriberInfo);
                if (null != consumer && passes(consumer.filters, event)) {
                    // Queued consumers return immediately. Sync consumers run the subscriber here
                    // on the publishing thread, so a slow one delays the subscribers after it.
                    consumer.enqueue(event);
                }
            }
        }
    }

    /**
     * A null or empty set passes. Otherwise the filters are combined with OR, and a filter that
     * throws counts as rejecting while the next filter is still tried, so {throws, true} passes.
     */
    private static boolean passes(Set<EventFilter> filters, Object event) {
        if (null == filters || filters.isEmpty()) {
            return true;
        }
        for (EventFilter filter : filters) {
            try {
                if (filter.apply(event)) {
                    return true;
                }
            } catch (Exception e) {
                LOGGER.warn("Event filter " + filter + " failed on event " + event + ", treating as not passed.", e);
            }
        }
        return false;
    }

    @Override
    public void registerSubscriber(Object subscriber) throws InvalidSubscriberException {
        registerSubscriber(null, subscriber);
    }

    @Override
    public void registerSubscriber(EventFilter filter, Object subscriber) throws InvalidSubscriberException {
        // Fails before anything is registered when any annotated method is invalid. The given
        // filter applies to every method found.
        List<SubscriberInfo> infos = findSubscriberMethods(subscriber);
        for (SubscriberInfo info : infos) {
            // The consumer, and with it its thread, is created before knowing whether the info is
            // already registered.
            Consumer consumer = new Consumer(info);
            if (null != filter) {
                consumer.filters.add(filter);
            }
            // When an entry already exists, the new consumer is stopped and the existing consumer
            // keeps its own filters; the filter passed here is not added to it.
            if (null != consumers.putIfAbsent(info, consumer)) {
                consumer.shutdown();
                continue; // already registered
            }
            CopyOnWriteArraySet<SubscriberInfo> forEvent = subscribersByEvent.get(info.getEventType());
            if (null == forEvent) {
                CopyOnWriteArraySet<SubscriberInfo> newSet = new CopyOnWriteArraySet<SubscriberInfo>();
                // If another thread installed a set first, putIfAbsent returns it and that set is
                // used, so no registration is lost.
                forEvent = subscribersByEvent.putIfAbsent(info.getEventType(), newSet);
                if (null == forEvent) {
                    forEvent = newSet;
                }
            }
            forEvent.add(info);
            LOGGER.info("Registered subscriber " + info);
        }
    }

    static List<SubscriberInfo> findSubscriberMethods(Object subscriber) throws InvalidSubscriberException {
        if (null == subscriber) {
            throw new InvalidSubscriberException("Subscriber can not be null.");
        }
        List<SubscriberInfo> toReturn = new ArrayList<SubscriberInfo>();
        Set<String> seen = new HashSet<String>();
        // Walks from the runtime class up to, but not including, Object; getDeclaredMethods also
        // returns non-public methods.
        for (Class<?> clazz = subscriber.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                // The name-plus-parameters key is recorded only for annotated methods, so an
                // annotated subclass method hides the superclass one with the same signature. An
                // unannotated override does not hide an annotated superclass method.
                if (null == subscribe || !seen.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1) {
                    throw new InvalidSubscriberException("Subscriber method " + method + " must take exactly one argument.");
                }
                // Batched methods need a positive age and size. Every method, sync ones included,
                // needs a positive queue size.
                boolean batched = subscribe.batchingStrategy() != Subscribe.BatchingStrategy.None;
                if (batched && (subscribe.batchAge() <= 0 || subscribe.batchSize() <= 0)) {
                    throw new InvalidSubscriberException("Subscriber method " + method + " needs a positive batch age and size.");
                }
                if (subscribe.queueSize() <= 0) {
                    throw new InvalidSubscriberException("Subscriber method " + method + " needs a positive queue size.");
                }
                Class<?> eventType;
                // A DynamicSubscriber decides the type for all of its methods. A batched method
                // takes its type from the generic argument, and any other method takes it from its
                // parameter type.
                if (subscriber instanceof DynamicSubscriber) {
                    eventType = ((DynamicSubscriber) subscriber).getEventType();
                    if (null == eventType) {
                        throw new InvalidSubscriberException("Dynamic subscriber " + subscriber + " returned no event type.");
                    }
                } else if (batched) {
                    eventType = getBatchEventType(method);
                } else {
                    eventType = params[0];
                }
                // A batched method must accept an Iterable, even when a DynamicSubscriber supplies
                // the type.
                if (batched && !Iterable.class.isAssignableFrom(params[0])) {
                    throw new InvalidSubscriberException("Batching subscriber method " + method + " must take an Iterable of events.");
                }
                // Allows reflective calls to private or package-private subscriber methods.
                method.setAccessible(true);
                toReturn.add(new SubscriberInfo(method, subscriber, eventType));
            }
        }
        if (toReturn.isEmpty()) {
            throw new InvalidSubscriberException("Subscriber " + subscriber.getClass().getName() + " has no method annotated with @Subscribe.");
        }
        return toReturn;
    }

    /**
     * Reads the element type from the declared parameter. Iterable<MyEvent> gives MyEvent, and
     * List<Map<String, Object>> gives the raw type Map. A raw parameter, a wildcard or a type
     * variable is rejected.
     */
    private static Class<?> getBatchEventType(Method method) throws InvalidSubscriberException {
        Type type = method.getGenericParameterTypes()[0];
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (args.length == 1) {
                Type arg = args[0];
                if (arg instanceof ParameterizedType) {
                    arg = ((ParameterizedType) arg).getRawType();
                }
                if (arg instanceof Class) {
                    return (Class<?>) arg;
                }
            }
        }
        throw new InvalidSubscriberException("Batching subscriber method " + method + " must name its event type, e.g. Iterable<MyEvent>.");
    }

    @Override
    public Set<Class<?>> unregisterSubscriber(Object subscriber) {
        Set<Class<?>> removed = new HashSet<Class<?>>();
        // Matches by instance identity and iterates over a copy of the keys while removing.
        // Returns the event types of the removed methods, which is empty when nothing matched.
        for (SubscriberInfo info : new ArrayList<SubscriberInfo>(consumers.keySet())) {
            if (info.getSubscriberInstance() == subscriber) {
                // The entry is removed from consumers first, so publish stops finding the consumer
                // before it is taken out of the type set and shut down.
                Consumer consumer = consumers.remove(info);
                CopyOnWriteArraySet<SubscriberInfo> forEvent = subscribersByEvent.get(info.getEventType());
                if (null != forEvent) {
                    forEvent.remove(info);
                }
                if (null != consumer) {
                    consumer.shutdown();
                }
                removed.add(info.getEventType());
            }
        }
        return removed;
    }

    @Override
    public void addFilterForSubscriber(EventFilter filter, SubscriberInfo subscriberInfo) {
        Consumer consumer = consumers.get(subscriberInfo);
        // A null filter or an unregistered subscriber is ignored without error.
        if (null != consumer && null != filter) {
            consumer.filters.add(filter);
        }
    }

    @Override
    public void removeFiltersForSubscriber(SubscriberInfo subscriberInfo, EventFilter... filters) {
        Consumer consumer = consumers.get(subscriberInfo);
        if (null != consumer) {
            consumer.filters.removeAll(Arrays.asList(filters));
        }
    }

    @Override
    public void clearFiltersForSubscriber(SubscriberInfo subscriberInfo) {
        Consumer consumer = consumers.get(subscriberInfo);
        if (null != consumer) {
            consumer.filters.clear();
        }
    }

    @Override
    public Set<EventFilter> getFilterForASubscriber(SubscriberInfo subscriberInfo) {
        Consumer consumer = consumers.get(subscriberInfo);
        if (null == consumer) {
            return Collections.emptySet();
        }
        // Returns a snapshot, so later filter changes do not show in the returned set.
        return Collections.unmodifiableSet(new LinkedHashSet<EventFilter>(consumer.filters));
    }

    @Override
    public void addFilterForEvent(EventFilter filter, Class<?> eventClass) {
        CopyOnWriteArraySet<EventFilter> filters = eventFilters.get(eventClass);
        if (null == filters) {
            CopyOnWriteArraySet<EventFilter> newSet = new CopyOnWriteArraySet<EventFilter>();
            filters = eventFilters.putIfAbsent(eventClass, newSet);
            if (null == filters) {
                filters = newSet;
            }
        }
        filters.add(filter);
    }

    @Override
    public void removeFiltersForEvent(Class<?> eventClass, EventFilter... filters) {
        CopyOnWriteArraySet<EventFilter> existing = eventFilters.get(eventClass);
        if (null != existing) {
            existing.removeAll(Arrays.asList(filters));
        }
    }

    @Override
    public void clearFiltersForEvent(Class<?> eventClass) {
        // Drops the whole set; a later addFilterForEvent creates a new one.
        eventFilters.remove(eventClass);
    }

    @Override
    public Set<EventFilter> getFiltersForAnEvent(Class<?> eventClass) {
        CopyOnWriteArraySet<EventFilter> existing = eventFilters.get(eventClass);
        if (null == existing) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(new LinkedHashSet<EventFilter>(existing));
    }

    @Override
    public Set<SubscriberInfo> getAllSubscribers() {
        return Collections.unmodifiableSet(new LinkedHashSet<SubscriberInfo>(consumers.keySet()));
    }

    @Override
    public Set<SubscriberInfo> getAllSubscribersForAnEvent(Class<?> eventClass) {
        CopyOnWriteArraySet<SubscriberInfo> forEvent = subscribersByEvent.get(eventClass);
        if (null == forEvent) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(new LinkedHashSet<SubscriberInfo>(forEvent));
    }

    @Override
    public Set<Class<?>> getAllRegisteredEventTypes() {
        // Only types with at least one subscriber are listed, in a new set the caller can modify.
        Set<Class<?>> toReturn = new LinkedHashSet<Class<?>>();
        for (Map.Entry<Class<?>, CopyOnWriteArraySet<SubscriberInfo>> entry : subscribersByEvent.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                toReturn.add(entry.getKey());
            }
        }
        return toReturn;
    }

    /**
     * Delivers events to one subscriber method.
     */
    private static class Consumer implements Runnable {

        private final SubscriberInfo info;
        private final Subscribe subscribe;
        /**
         * True for syncIfAllowed without batching; such a consumer has no queue and no thread.
         */
        private final boolean sync;
        /**
         * Owned by this consumer and read by publish on publishing threads.
         */
        private final CopyOnWriteArraySet<EventFilter> filters = new CopyOnWriteArraySet<EventFilter>();
        private final BlockingQueue<Object> queue;
        /**
         * Counts events dropped because the queue was full.
         */
        private final AtomicLong rejected = new AtomicLong();
        private final Thread thread;
        /**
         * volatile so that the worker thread sees shutdown.
         */
        private volatile boolean running = true;

        private Consumer(SubscriberInfo info) {
            this.info = info;
            this.subscribe = info.getSubscribeAnnotation();
            this.sync = subscribe.syncIfAllowed() && !info.isBatched();
            if (sync) {
                queue = null;
                thread = null;
            } else {
                // Capacity is queueSize. The daemon thread starts in the constructor and does not
                // keep the JVM alive.
                queue = new ArrayBlockingQueue<Object>(subscribe.queueSize());
                thread = new Thread(this, "eventbus-consumer-" + info.getName());
                thread.setDaemon(true);
                thread.start();
            }
        }

        void enqueue(Object event) {
            if (sync) {
                invoke(event);
            } else if (running && !queue.offer(event)) {
                long count = rejected.incrementAndGet();
                LOGGER.debug("Queue of subscriber " + info + " is full, event dropped. Dropped so far: " + count);
            }
        }

        void shutdown() {
            running = false;
            if (null != thread) {
                // Wakes the worker from take or poll; the InterruptedException then ends run.
                thread.interrupt();
            }
        }

        @Override
        public void run() {
            try {
                while (running) {
                    // Blocks until an event arrives; for batching, this first event starts the
                    // batch's age clock.
                    Object first = queue.take();
                    if (!info.isBatched()) {
                        invoke(first);
                        continue;
                    }
                    List<Object> batch = new ArrayList<Object>();
                    batch.add(first);
                    // Collects until batchAge ms have passed since the first event; SizeOrAge also
                    // stops at batchSize. With age 100 and size 3, events at 0, 10 and 20 ms are
                    // delivered together at about 20 ms; under an age-only strategy the batch
                    // waits until 100 ms.
                    long deadline = System.currentTimeMillis() + subscribe.batchAge();
                    boolean sizeBound = subscribe.batchingStrategy() == Subscribe.BatchingStrategy.SizeOrAge;
                    while (!(sizeBound && batch.size() >= subscribe.batchSize())) {
                        long wait = deadline - System.currentTimeMillis();
                        if (wait <= 0) {
                            break;
                        }
                        Object next = queue.poll(wait, TimeUnit.MILLISECONDS);
                        if (null != next) {
                            batch.add(next);
                        }
                    }
                    invoke(batch);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; events still queued or collected are not delivered.
                Thread.currentThread().interrupt();
            }
        }

        private void invoke(Object argument) {
            try {
                // Any Throwable, including the InvocationTargetException that wraps a subscriber's
                // own exception, is logged, so one failing event stops neither the worker thread
                // nor the publisher.
                info.getSubscriberMethod().invoke(info.getSubscriberInstance(), argument);
            } catch (Throwable th) {
                LOGGER.error("Subscriber " + info + " failed to consume an event.", th);
            }
        }
    }
}
