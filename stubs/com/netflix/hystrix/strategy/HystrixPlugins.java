/*
 * Stand-in for the outside circuit-breaker library's plugin registry: the execution hook, properties
 * strategy and concurrency strategy every command uses. Each can be registered once, before first
 * use; afterwards the defaults are fixed.
 */
package com.netflix.hystrix.strategy;

import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.netflix.hystrix.strategy.executionhook.HystrixCommandExecutionHook;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesStrategy;

import java.util.concurrent.atomic.AtomicReference;

/**
 * On first get, each registry entry falls straight back to a built-in default, whereas the
 * library's registry first looks in configuration for a named implementation class.
 */
public class HystrixPlugins {

    private static final HystrixPlugins INSTANCE = new HystrixPlugins();

    private final AtomicReference<HystrixCommandExecutionHook> hook = new AtomicReference<HystrixCommandExecutionHook>();
    private final AtomicReference<HystrixPropertiesStrategy> properties = new AtomicReference<HystrixPropertiesStrategy>();
    private final AtomicReference<HystrixConcurrencyStrategy> concurrency = new AtomicReference<HystrixConcurrencyStrategy>();

    public static HystrixPlugins getInstance() {
        return INSTANCE;
    }

    public HystrixCommandExecutionHook getCommandExecutionHook() {
        hook.compareAndSet(null, new HystrixCommandExecutionHook() {
        });
        return hook.get();
    }

    public void registerCommandExecutionHook(HystrixCommandExecutionHook impl) {
        register(hook, impl);
    }

    public HystrixPropertiesStrategy getPropertiesStrategy() {
        properties.compareAndSet(null, new HystrixPropertiesStrategy() {
        });
        return properties.get();
    }

    public void registerPropertiesStrategy(HystrixPropertiesStrategy impl) {
        register(properties, impl);
    }

    public HystrixConcurrencyStrategy getConcurrencyStrategy() {
        concurrency.compareAndSet(null, new HystrixConcurrencyStrategy() {
        });
        return concurrency.get();
    }

    public void registerConcurrencyStrategy(HystrixConcurrencyStrategy impl) {
        register(concurrency, impl);
    }

    private static <T> void register(AtomicReference<T> ref, T impl) {
        if (!ref.compareAndSet(null, impl)) {
            throw new IllegalStateException("Another strategy was already registered: " + ref.get());
        }
    }
}
