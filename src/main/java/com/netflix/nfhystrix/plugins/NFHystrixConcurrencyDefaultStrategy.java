package com.netflix.nfhystrix.plugins;

import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestVariable;
import com.netflix.lang.ContextCallable;
import com.netflix.lang.RequestVariable;

import java.util.concurrent.Callable;

/**
 * Concurrency strategy of the platform: a command's work carries the caller's binding context and
 * thread variables onto the Hystrix pool thread, and Hystrix request state (request cache, request
 * log, collapser batches) lives in a {@link RequestVariable} of the current binding context.
 */
public class NFHystrixConcurrencyDefaultStrategy extends HystrixConcurrencyStrategy {

    private static final NFHystrixConcurrencyDefaultStrategy INSTANCE = new NFHystrixConcurrencyDefaultStrategy();

    public static NFHystrixConcurrencyDefaultStrategy getInstance() {
        return INSTANCE;
    }

    @Override
    public <T> Callable<T> wrapCallable(Callable<T> callable) {
        return new ContextCallable<T>(callable);
    }

    @Override
    public <T> HystrixRequestVariable<T> getRequestVariable(final HystrixRequestVariable.Lifecycle<T> lifecycle) {
        final RequestVariable<T> variable = new RequestVariable<T>();
        return new HystrixRequestVariable<T>() {
            @Override
            public T get() {
                // outside a binding context there is no request state
                synchronized (variable) {
                    T value = variable.getSafe();
                    if (value == null) {
                        value = lifecycle.initialValue();
                        variable.setSafe(value);
                        value = variable.getSafe();
                    }
                    return value;
                }
            }
        };
    }
}
