/*
 * Stand-in for the outside circuit-breaker library's request variable: a value per request,
 * made on first use; null when the calling thread is outside any request.
 */
package com.netflix.hystrix.strategy.concurrency;

public interface HystrixRequestVariable<T> {

    T get();

    /** Makes the first value of a request. */
    interface Lifecycle<T> {
        T initialValue();
    }
}
