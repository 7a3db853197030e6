/*
 * Describes one subscriber method of one registered instance and the event type it receives. It
 * reads the Subscribe annotation once, when constructed. Equality and hashing use the identity of
 * the instance, so two equal subscriber objects count as different subscribers.
 */
package com.netflix.eventbus.spi;

import java.lang.reflect.Method;

/**
 * One subscriber method of a registered subscriber, and the event type it receives.
 */
public class SubscriberInfo {

    private final Method subscriberMethod;
    private final Object subscriberInstance;
    private final Class<?> eventType;
    private final Subscribe subscribe;

    public SubscriberInfo(Method subscriberMethod, Object subscriberInstance, Class<?> eventType) {
        this.subscriberMethod = subscriberMethod;
        this.subscriberInstance = subscriberInstance;
        this.eventType = eventType;
        // The annotation is read once here, and isBatched and getSubscribeAnnotation return this
        // value.
        this.subscribe = subscriberMethod.getAnnotation(Subscribe.class);
    }

    public Method getSubscriberMethod() {
        return subscriberMethod;
    }

    public Object getSubscriberInstance() {
        return subscriberInstance;
    }

    public Class<?> getEventType() {
        return eventType;
    }

    public Subscribe getSubscribeAnnotation() {
        return subscribe;
    }

    /**
     * A method counts as batched for any strategy except None, that is, for Age or SizeOrAge.
     */
    public boolean isBatched() {
        return subscribe.batchingStrategy() != Subscribe.BatchingStrategy.None;
    }

    /**
     * The name comes from the runtime class, for example "com.x.MySub.onEvent".
     */
    public String getName() {
        return subscriberInstance.getClass().getName() + "." + subscriberMethod.getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SubscriberInfo)) {
            return false;
        }
        SubscriberInfo that = (SubscriberInfo) o;
        // Instances are compared with ==, so equals on the subscriber object is never consulted.
        return subscriberInstance == that.subscriberInstance && subscriberMethod.equals(that.subscriberMethod)
               && eventType.equals(that.eventType);
    }

    @Override
    public int hashCode() {
        int result = subscriberMethod.hashCode();
        // The identity hash matches the == test in equals, so equal infos always hash alike.
        result = 31 * result + System.identityHashCode(subscriberInstance);
        result = 31 * result + eventType.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SubscriberInfo{" + getName() + ", eventType=" + eventType.getName() + '}';
    }
}
