package com.netflix.eventbus.spi;

/**
 * A filter on events, attached to an event type or to a subscriber. An event passes an attachment
 * point when that point has no filters or when any of its filters accepts the event.
 */
public interface EventFilter {

    /**
     * @return {@code true} if the event is to be delivered.
     */
    boolean apply(Object event);
}
