package com.netflix.eventbus.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a subscriber. The method takes one argument, the event; with batching it takes
 * an {@link Iterable} of events, and the event type is its type argument.
 * Events are handed to the method on the subscriber's own thread through a queue of
 * {@link #queueSize()} events; events that find the queue full are dropped. With
 * {@link #syncIfAllowed()} and no batching, the method runs on the publishing thread instead.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {

    enum BatchingStrategy {
        /** Each event is delivered on its own. */
        None,
        /** Events are collected for {@link Subscribe#batchAge()} milliseconds and delivered together. */
        Age,
        /** A batch is delivered when it holds {@link Subscribe#batchSize()} events or is {@link Subscribe#batchAge()} old. */
        SizeOrAge
    }

    BatchingStrategy batchingStrategy() default BatchingStrategy.None;

    /**
     * Milliseconds a batch collects events before it is delivered.
     */
    int batchAge() default 1000;

    int batchSize() default 100;

    int queueSize() default 1000;

    /**
     * Deliver on the publishing thread, which is allowed only for subscribers without batching.
     */
    boolean syncIfAllowed() default false;
}
