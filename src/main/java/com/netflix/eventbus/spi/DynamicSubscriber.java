package com.netflix.eventbus.spi;

/**
 * A subscriber whose event type is known only at run time. Its {@link Subscribe} method takes an
 * {@link Object} and receives the events of {@link #getEventType()}.
 */
public interface DynamicSubscriber {

    Class<?> getEventType();
}
