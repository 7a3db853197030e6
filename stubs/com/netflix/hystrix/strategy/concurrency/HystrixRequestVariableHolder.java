/*
 * Stand-in for the outside circuit-breaker library's request variable holder: one request variable
 * per concurrency strategy, made on first use.
 */
package com.netflix.hystrix.strategy.concurrency;

import java.util.concurrent.ConcurrentHashMap;

public class HystrixRequestVariableHolder<T> {

    private final ConcurrentHashMap<HystrixConcurrencyStrategy, HystrixRequestVariable<T>> variables = new ConcurrentHashMap<HystrixConcurrencyStrategy, HystrixRequestVariable<T>>();
    private final HystrixRequestVariable.Lifecycle<T> lifecycle;

    public HystrixRequestVariableHolder(HystrixRequestVariable.Lifecycle<T> lifecycle) {
        this.lifecycle = lifecycle;
    }

    /** The value of the current request, or null outside any request. */
    public T get(HystrixConcurrencyStrategy strategy) {
        HystrixRequestVariable<T> variable = variables.get(strategy);
        if (variable == null) {
            variable = strategy.getRequestVariable(lifecycle);
            HystrixRequestVariable<T> existing = variables.putIfAbsent(strategy, variable);
            if (existing != null) {
                variable = existing;
            }
        }
        return variable.get();
    }
}
