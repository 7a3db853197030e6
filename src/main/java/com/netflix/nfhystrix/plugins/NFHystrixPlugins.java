package com.netflix.nfhystrix.plugins;

import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.HystrixThreadPoolProperties;
import com.netflix.hystrix.strategy.HystrixPlugins;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesStrategy;
import com.netflix.nfhystrix.eventbus.NFHystrixMetricsEventBus;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the platform's Hystrix plugins once per process: the properties strategy that maps
 * nf.dependency.* properties ({@link NFHystrixPropertiesCommand}, {@link NFHystrixPropertiesThreadPool}),
 * the execution hook decorator and the concurrency strategy that carries request state into command
 * threads; and sets up the publishing of the command metrics to the event bus topic
 * "hystrix-metrics" ({@link NFHystrixMetricsEventBus}). Safe to call any number of times; only the
 * first call registers.
 */
public class NFHystrixPlugins {

    private static final Logger logger = LoggerFactory.getLogger(NFHystrixPlugins.class);

    private static final AtomicBoolean initialized = new AtomicBoolean();

    private static final HystrixPropertiesStrategy PROPERTIES_STRATEGY = new HystrixPropertiesStrategy() {
        @Override
        public HystrixCommandProperties getCommandProperties(HystrixCommandKey commandKey, HystrixCommandProperties.Setter builder) {
            return new NFHystrixPropertiesCommand(commandKey, builder);
        }

        @Override
        public HystrixThreadPoolProperties getThreadPoolProperties(HystrixThreadPoolKey threadPoolKey, HystrixThreadPoolProperties.Setter builder) {
            return new NFHystrixPropertiesThreadPool(threadPoolKey, builder);
        }
    };

    public static void initialize() {
        if (!initialized.compareAndSet(false, true)) {
            return;
        }
        HystrixPlugins plugins = HystrixPlugins.getInstance();
        try {
            plugins.registerPropertiesStrategy(PROPERTIES_STRATEGY);
        } catch (IllegalStateException e) {
            // something used Hystrix (and fixed its defaults) before the platform plugins were set
            logger.error("Hystrix plugins were already registered; the platform plugins are not all in use", e);
        }
        try {
            plugins.registerCommandExecutionHook(NFHystrixCommandExecutionHookDecorator.getInstance());
        } catch (IllegalStateException e) {
            // something used Hystrix (and fixed its defaults) before the platform plugins were set
            logger.error("Hystrix plugins were already registered; the platform plugins are not all in use", e);
        }
        try {
            plugins.registerConcurrencyStrategy(NFHystrixConcurrencyDefaultStrategy.getInstance());
        } catch (IllegalStateException e) {
            // something used Hystrix (and fixed its defaults) before the platform plugins were set
            logger.error("Hystrix plugins were already registered; the platform plugins are not all in use", e);
        }
        NFHystrixMetricsEventBus.initialize();
    }
}
