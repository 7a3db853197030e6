/*
 * Stand-in for the outside circuit-breaker library's concurrency strategy: how a command's work is
 * wrapped for its pool thread and where request-scoped state (request cache, request log, collapser
 * batches) lives. The default one carries nothing across threads and has no request scope.
 */
package com.netflix.hystrix.strategy.concurrency;

import java.util.concurrent.Callable;

public abstract class HystrixConcurrencyStrategy {

    public <T> Callable<T> wrapCallable(Callable<T> callable) {
        return callable;
    }

    public <T> HystrixRequestVariable<T> getRequestVariable(HystrixRequestVariable.Lifecycle<T> lifecycle) {
        return new HystrixRequestVariable<T>() {
            public T get() {
                return null;
            }
        };
    }
}
