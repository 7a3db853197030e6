package com.netflix.eventbus.spi;

import java.util.Set;

/**
 * An in-process publish/subscribe bus. Subscribers are objects with {@link Subscribe} methods;
 * filters may be attached to an event type (applied to every subscriber of it) or to one
 * subscriber method.
 */
public interface EventBus {

    void publish(Object event);

    void registerSubscriber(Object subscriber) throws InvalidSubscriberException;

    /**
     * Registers the subscriber with the filter attached to each of its subscriber methods.
     */
    void registerSubscriber(EventFilter filter, Object subscriber) throws InvalidSubscriberException;

    /**
     * @return the event types the subscriber was registered for; empty if it was not registered.
     */
    Set<Class<?>> unregisterSubscriber(Object subscriber);

    void addFilterForSubscriber(EventFilter filter, SubscriberInfo subscriberInfo);

    void removeFiltersForSubscriber(SubscriberInfo subscriberInfo, EventFilter... filters);

    void clearFiltersForSubscriber(SubscriberInfo subscriberInfo);

    Set<EventFilter> getFilterForASubscriber(SubscriberInfo subscriberInfo);

    void addFilterForEvent(EventFilter filter, Class<?> eventClass);

    void removeFiltersForEvent(Class<?> eventClass, EventFilter... filters);

    void clearFiltersForEvent(Class<?> eventClass);

    Set<EventFilter> getFiltersForAnEvent(Class<?> eventClass);

    Set<SubscriberInfo> getAllSubscribers();

    Set<SubscriberInfo> getAllSubscribersForAnEvent(Class<?> eventClass);

    Set<Class<?>> getAllRegisteredEventTypes();
}
