/*
 * Supplies Hystrix command settings that can be changed at runtime through Archaius configuration,
 * by subclassing HystrixCommandProperties and overriding its getters to return dynamic properties
 * built in the constructor. Most settings resolve in this order: a per-command key
 * `{prefix}.circuit.{CommandKey}.{name}`, then the value given on the Setter, then a shared key
 * `{prefix}.circuit.default{Name}`, and last the value the Hystrix superclass computed. Two
 * wrapper classes supply that last fallback whenever the configured chain yields null, and a third
 * maps a boolean to THREAD or SEMAPHORE and recomputes it on every change. Values are looked up on
 * each get(), so configuration set after construction takes effect, as the nested JUnit tests
 * check.
 */
package com.netflix.nfhystrix.plugins;

import static com.netflix.hystrix.strategy.properties.HystrixProperty.Factory.asProperty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import com.netflix.config.ConfigurationManager;
import com.netflix.config.PropertyWrapper;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesChainedArchaiusProperty.BooleanProperty;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesChainedArchaiusProperty.ChainLink;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesChainedArchaiusProperty.DynamicBooleanProperty;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesChainedArchaiusProperty.DynamicIntegerProperty;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesChainedArchaiusProperty.DynamicStringProperty;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesChainedArchaiusProperty.IntegerProperty;
import com.netflix.hystrix.strategy.properties.HystrixProperty;

import org.junit.AfterClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archaius backed override of HystrixCommandProperties.
 * 
 * See {@link HystrixCommandProperties} for information on each of the properties
 */
public class NFHystrixPropertiesCommand extends HystrixCommandProperties {

    /**
     * Used only to report a failure while deriving the isolation strategy from its boolean
     * property.
     */
    private static final Logger logger = LoggerFactory.getLogger(NFHystrixPropertiesCommand.class);

    /**
     * Kept so callers can see which command these settings belong to; its name() forms the middle
     * segment of every per-command key.
     */
    public final HystrixCommandKey key;
    
    /**
     * Each setting field holds a live property rather than a snapshot, so get() reflects the
     * current configuration; the getter overrides below hand these same objects to Hystrix.
     */
    public final HystrixProperty<Integer> statisticalWindow;
    public final HystrixProperty<Integer> statisticalWindowBuckets;
    public final HystrixProperty<Integer> statisticalWindowVolumeThreshold; 
    public final HystrixProperty<Integer> sleepWindow;
    public final HystrixProperty<Integer> errorThresholdPercentage;
    public final HystrixProperty<Boolean> forceCircuitOpen;
    /**
     * Backs circuitBreakerForceClosed(), so the configured key is `ignoreErrors`, not a
     * force-closed name.
     */
    public final HystrixProperty<Boolean> ignoreErrors;
    /**
     * Read from a single prefix-wide key with no per-command variant; see its construction below.
     */
    public final HystrixProperty<Boolean> commandRequestLogEnabled;
    public final HystrixProperty<Integer> executionTimeoutInMilliseconds;
    public final HystrixProperty<Integer> fallbackSemaphorePermitCount;
    public final HystrixProperty<Integer> executionSemaphorePermitCount;
    public final HystrixProperty<Boolean> requestCachingEnabled;
    /**
     * Configured as a boolean where true means THREAD and false means SEMAPHORE, and exposed as
     * the enum through ExecutionIsolationStrategyHystrixProperty.
     */
    public final HystrixProperty<ExecutionIsolationStrategy> runInSeparateThread;
    public final HystrixProperty<Boolean> interruptThreadOnTimeout;
    
    /**
     * Backs metricsRollingPercentileEnabled(), configured under the `monitoringEnabled` key.
     */
    public final HystrixProperty<Boolean> monitoringEnabled;
    public final HystrixProperty<Boolean> circuitBreakerEnabled;
    /**
     * Per-command only, with no shared default and no Hystrix fallback, so get() can return null.
     */
    public final HystrixProperty<String> threadPool;

    /**
     * Uses the prefix "nf.dependency"; for a command named TEST the window setting is then read
     * from nf.dependency.circuit.TEST.statisticalWindow and then from
     * nf.dependency.circuit.defaultStatisticalWindow.
     */
    public NFHystrixPropertiesCommand(HystrixCommandKey key, HystrixCommandProperties.Setter builder) {
        this(key, builder, "nf.dependency");
    }
    
    /**
     * The key is used to load overrides with `{PREFIX}.circuit.{Key}.{Property}`.  So in this case the "common" defaults of a command would be 
     * 
     * `{PREFIX}.circuit.default{Property}`
     * 
     * And the one for a particular command
     * 
     *  `{PREFIX}.circuit.CommandKey.{Property}`
     */
    protected NFHystrixPropertiesCommand(HystrixCommandKey key, HystrixCommandProperties.Setter builder, String propertyPrefix) {
        // The superclass must be built first, because every fallback below reads the values it
        // computed from the key and the Setter.
        super(key, builder);
        this.key = key;
        
        
        // The fallbacks are called through `super.` because the overrides in this class return
        // these same fields, which are still null at this point; calling the overridden getters
        // would hand null fallbacks to the wrappers.
        statisticalWindow = getProperty(propertyPrefix, key, "statisticalWindow", "defaultStatisticalWindow", builder.getMetricsRollingStatisticalWindowInMilliseconds(), super.metricsRollingStatisticalWindowInMilliseconds());
        statisticalWindowBuckets = getProperty(propertyPrefix, key, "statisticalWindowBuckets", "defaultStatisticalWindowBuckets", builder.getMetricsRollingStatisticalWindowBuckets(), super.metricsRollingStatisticalWindowBuckets());
        statisticalWindowVolumeThreshold = getProperty(propertyPrefix, key, "statisticalWindowVolumeThreshold", "defaultStatisticalWindowVolumeThreshold", builder.getCircuitBreakerRequestVolumeThreshold(), super.circuitBreakerRequestVolumeThreshold());
        sleepWindow = getProperty(propertyPrefix, key, "sleepWindow", "defaultSleepWindow", builder.getCircuitBreakerSleepWindowInMilliseconds(), super.circuitBreakerSleepWindowInMilliseconds());
        errorThresholdPercentage = getProperty(propertyPrefix, key, "errorThresholdPercentage", "defaultErrorThresholdPercentage", builder.getCircuitBreakerErrorThresholdPercentage(), super.circuitBreakerErrorThresholdPercentage());
        forceCircuitOpen = getProperty(propertyPrefix, key, "forceCircuitOpen", "defaultForceCircuitOpen", builder.getCircuitBreakerForceOpen(), super.circuitBreakerForceOpen());
        // The Setter's force-closed value becomes the builder default for the `ignoreErrors` keys.
        ignoreErrors = getProperty(propertyPrefix, key, "ignoreErrors", "defaultIgnoreErrors", builder.getCircuitBreakerForceClosed(), super.circuitBreakerForceClosed());
        executionTimeoutInMilliseconds = getProperty(propertyPrefix, key,"executionTimeoutInMilliseconds", "defaultExecutionTimeoutInMilliseconds", builder.getExecutionIsolationThreadTimeoutInMilliseconds(), super.executionIsolationThreadTimeoutInMilliseconds());
        // Goes to the enum overload of getProperty, which turns the Setter's strategy into a
        // boolean default.
        runInSeparateThread = getProperty(propertyPrefix, key, "runInSeparateThread", "defaultRunInSeparateThread", builder.getExecutionIsolationStrategy(), super.executionIsolationStrategy());
        interruptThreadOnTimeout = getProperty(propertyPrefix, key, "interruptThreadOnTimeout", "defaultInterruptThreadOnTimeout", builder.getExecutionIsolationThreadInterruptOnTimeout(), super.executionIsolationThreadInterruptOnTimeout());
        // The name contains a dot, giving keys such as
        // `{prefix}.circuit.TEST.requestCache.enabled` and
        // `{prefix}.circuit.defaultRequestCache.enabled`.
        requestCachingEnabled = getProperty(propertyPrefix, key, "requestCache.enabled", "defaultRequestCache.enabled", builder.getRequestCacheEnabled(), super.requestCacheEnabled());
        fallbackSemaphorePermitCount = getProperty(propertyPrefix, key, "fallbackSemaphorePermitCount", "defaultFallbackSemaphorePermitCount", builder.getFallbackIsolationSemaphoreMaxConcurrentRequests(), super.fallbackIsolationSemaphoreMaxConcurrentRequests());
        executionSemaphorePermitCount = getProperty(propertyPrefix, key, "executionSemaphorePermitCount", "defaultExecutionSemaphorePermitCount", builder.getExecutionIsolationSemaphoreMaxConcurrentRequests(), super.executionIsolationSemaphoreMaxConcurrentRequests());

        // Unlike the others, this key is `{prefix}.commandRequestLog.enabled` with no `.circuit.`
        // segment and no command key, and it has no Setter value, so when unset the superclass
        // value is used.
        commandRequestLogEnabled =  new PropertyWrapperWithFallbackToHystrixDefault<Boolean>(new DynamicBooleanProperty(propertyPrefix + ".commandRequestLog.enabled", null), super.requestLogEnabled());
        
        circuitBreakerEnabled = getProperty(propertyPrefix, key, "circuitBreaker.enabled", "defaultCircuitBreakerEnabled", builder.getCircuitBreakerEnabled(), super.circuitBreakerEnabled());
        // Percentile metrics are switched by the `monitoringEnabled` keys, seeded from the
        // Setter's percentile flag.
        monitoringEnabled = getProperty(propertyPrefix, key, "monitoringEnabled", "defaultMonitoringEnabled", builder.getMetricsRollingPercentileEnabled(), super.metricsRollingPercentileEnabled());
        // Only the per-command key is consulted, and its default is null, so an unset key yields
        // null; the test below confirms that a `default.threadPool` key is ignored.
        threadPool = asProperty(new DynamicStringProperty(propertyPrefix + ".circuit." + key.name()+ ".threadPool", null));
    }
    
    /**
     * Builds a two-link chain whose first link is the per-command key carrying the Setter's value
     * as its default, so a Setter value wins over the shared key and only a per-command key
     * overrides it; when both links give null the wrapper returns the Hystrix value.
     */
    private static HystrixProperty<Integer> getProperty(String propertyPrefix, HystrixCommandKey key, String instanceProperty, String defaultProperty, Integer builderOverrideValue, HystrixProperty<Integer> defaultFromHystrix) {
        return new PropertyWithFallbackToHystrixDefault<Integer>(new IntegerProperty(
                new DynamicIntegerProperty(propertyPrefix + ".circuit." + key.name() + "." + instanceProperty, builderOverrideValue),
                new DynamicIntegerProperty(propertyPrefix + ".circuit." + defaultProperty, null)),  // Default can't have a value
                defaultFromHystrix  // Values from Hystrix if nothing exists
        );
    }
    
    /**
     * Boolean counterpart of the integer overload, with the same order: per-command key, Setter
     * value, shared key, then the Hystrix value.
     */
    private static HystrixProperty<Boolean> getProperty(String propertyPrefix, HystrixCommandKey key, String instanceProperty, String defaultProperty, Boolean builderOverrideValue, HystrixProperty<Boolean> defaultFromHystrix) {
        return new PropertyWithFallbackToHystrixDefault<Boolean>(new BooleanProperty(
                new DynamicBooleanProperty(propertyPrefix + ".circuit." + key.name() + "." + instanceProperty, builderOverrideValue),
                new DynamicBooleanProperty(propertyPrefix + ".circuit." + defaultProperty, null)),  // Default can't have a value
                defaultFromHystrix  // Values from Hystrix if nothing exists
        );
    }
    
    /**
     * Encodes the strategy as a boolean for the per-command link's default: only SEMAPHORE gives
     * false, while THREAD and a null (unset) Setter value both give true.
     */
    private static HystrixProperty<ExecutionIsolationStrategy> getProperty(String propertyPrefix, HystrixCommandKey key, String instanceProperty, String defaultProperty, ExecutionIsolationStrategy builderOverrideValue, HystrixProperty<ExecutionIsolationStrategy> defaultFromHystrix) {
        boolean builderOverrideValueBoolean = true;
        if (builderOverrideValue == ExecutionIsolationStrategy.SEMAPHORE) builderOverrideValueBoolean = false;
        
        return new ExecutionIsolationStrategyHystrixProperty(builderOverrideValueBoolean, key, propertyPrefix, instanceProperty, defaultProperty, defaultFromHystrix);
    }
    
    /**
     * Presents a boolean chain as an ExecutionIsolationStrategy, caching the derived enum in a
     * volatile field that a change callback refreshes, so get() does no parsing.
     */
    private static final class ExecutionIsolationStrategyHystrixProperty implements HystrixProperty<ExecutionIsolationStrategy> {
        private final BooleanProperty property;
        /**
         * Null means no usable boolean was found, in which case get() defers to the Hystrix value.
         */
        private volatile ExecutionIsolationStrategy value;
        private final HystrixProperty<ExecutionIsolationStrategy> defaultFromHystrix;
        
        private ExecutionIsolationStrategyHystrixProperty(boolean builderOverrideValue, HystrixCommandKey key, String  propertyPrefix, String instanceProperty, String defaultProperty, HystrixProperty<ExecutionIsolationStrategy> defaultFromHystrix) {
            // Same two-link layout as the other overloads: the per-command key with the encoded
            // Setter value as default, then the shared key with no default.
            this.property = new BooleanProperty(new DynamicBooleanProperty(propertyPrefix + ".circuit." + key.name() + "." + instanceProperty, builderOverrideValue),
                                  new DynamicBooleanProperty(propertyPrefix + ".circuit." + defaultProperty, null));
            this.defaultFromHystrix = defaultFromHystrix;
            // Computes the initial value before the callback is registered, so get() is correct
            // from construction onward and not only after the first change.
            parseProperty();
            
            // Re-derives the cached enum whenever the chained property reports a change, which is
            // how a runtime switch from true to false becomes SEMAPHORE in the test below.
            property.addCallback(new Runnable() {
                @Override
                public void run() {
                    parseProperty();
                }
            });
        }
        
        @Override
        public ExecutionIsolationStrategy get() {
            // Falls back to the strategy the Hystrix superclass computed whenever parsing produced
            // no value.
            if (value == null) return defaultFromHystrix.get();
            return value;
        }
        
        /**
         * Maps the chain's current boolean to THREAD (true), SEMAPHORE (false) or null (unset),
         * storing the result in the volatile field for concurrent readers.
         */
        private void parseProperty() 
        {
            try {
                Boolean b = property.get();
                if (b == null) {
                    value = null;
                } else if (property.get()) {
                    value = ExecutionIsolationStrategy.THREAD;
                } else {
                    value = ExecutionIsolationStrategy.SEMAPHORE;
                } 
            }
            catch (Exception e) {
                logger.error("Unable to derive ExecutionIsolationStrategy from property value: " + property.get(), e);
                value = null;
            }
        }
    }
    
    /**
     * Adds a final fallback to a ChainLink: if neither configured key nor the Setter default gives
     * a value, the value computed by the Hystrix superclass is returned.
     */
    private static class PropertyWithFallbackToHystrixDefault<T> implements HystrixProperty<T> {

        private final ChainLink<T> property;
        private final HystrixProperty<T> fallback;
        
        public PropertyWithFallbackToHystrixDefault(ChainLink<T> _property, HystrixProperty<T> _fallback) {
            this.property = _property;
            this.fallback = _fallback;
        }
        
        @Override
        public T get() {
            // Both the chain and the fallback are queried on every call, so later configuration
            // changes and superclass values are both seen.
            T v = property.get();
            if (v == null) return fallback.get();
            return v;
        }
        
    }
    
    // Archaius Property only takes in a default with the constructor, yet we don't want a default to be set, so we make a wrapper class to simulate that
    private static class PropertyWrapperWithFallbackToHystrixDefault<T> implements HystrixProperty<T> {

        private final PropertyWrapper<T> property;
        private final HystrixProperty<T> fallback;
        
        public PropertyWrapperWithFallbackToHystrixDefault(PropertyWrapper<T> _property, HystrixProperty<T> _fallback) {
            this.property = _property;
            this.fallback = _fallback;
        }
        
        @Override
        public T get() {
            // getValue() returns null when the key is unset because the wrapped property was built
            // with a null default.
            T v = property.getValue();
            if (v == null) return fallback.get();
            return v;
        }
        
    }
    
    /**
     * Each override below returns the field built in the constructor, replacing the superclass
     * property so Hystrix reads the configured chain.
     */
    @Override
    public HystrixProperty<Boolean> circuitBreakerForceOpen() {
        return forceCircuitOpen;
    }
    
    /**
     * Force-closed is served by the `ignoreErrors` setting.
     */
    @Override
    public HystrixProperty<Boolean> circuitBreakerForceClosed() {
        return ignoreErrors;
    }

    @Override
    public HystrixProperty<Integer> circuitBreakerSleepWindowInMilliseconds() {
       return sleepWindow;
    }

    @Override
    public HystrixProperty<Integer> circuitBreakerRequestVolumeThreshold() {
        return statisticalWindowVolumeThreshold;
    }

    @Override
    public HystrixProperty<Integer> metricsRollingStatisticalWindowInMilliseconds() {
        return statisticalWindow;
    }
    
    @Override
    public HystrixProperty<Integer> metricsRollingStatisticalWindowBuckets() {
        return statisticalWindowBuckets;
    }

    @Override
    public HystrixProperty<Integer> circuitBreakerErrorThresholdPercentage() {
        return errorThresholdPercentage;
    }

    /**
     * Served by the `monitoringEnabled` setting.
     */
    @Override
    public HystrixProperty<Boolean> metricsRollingPercentileEnabled() {
        return monitoringEnabled;
    }
    
    /**
     * May return null, since the thread-pool key has no fallback at all.
     */
    @Override
    public HystrixProperty<String> executionIsolationThreadPoolKeyOverride() {
        return threadPool;
    }

    @Override
    public HystrixProperty<Boolean> circuitBreakerEnabled() {
        return circuitBreakerEnabled;
    }
    
    /**
     * Served by the boolean `runInSeparateThread` setting, translated to the enum.
     */
    @Override
    public HystrixProperty<ExecutionIsolationStrategy> executionIsolationStrategy() {
        return runInSeparateThread;
    }
    
    @Override
    public HystrixProperty<Boolean> executionIsolationThreadInterruptOnTimeout() {
        return interruptThreadOnTimeout;
    }
    
    /**
     * Served by the single prefix-wide `commandRequestLog.enabled` key, with the superclass value
     * as fallback.
     */
    @Override
    public HystrixProperty<Boolean> requestLogEnabled() {
        return commandRequestLogEnabled;
    }
    
    @Override
    public HystrixProperty<Integer> executionIsolationThreadTimeoutInMilliseconds() {
        return executionTimeoutInMilliseconds;
    }

    @SuppressWarnings("deprecation")
    @Override
    public HystrixProperty<Integer> fallbackIsolationSemaphoreMaxConcurrentRequests() {       
        return fallbackSemaphorePermitCount;
    }

    @SuppressWarnings("deprecation")
    @Override
    public HystrixProperty<Integer> executionIsolationSemaphoreMaxConcurrentRequests() {
        return executionSemaphorePermitCount;
    }
    
    @Override 
    public HystrixProperty<Boolean> requestCacheEnabled() {
        return requestCachingEnabled;
    }
    
    /********************************
     * 
     * BEGIN UNIT TESTS
     * 
     ********************************/
    
    public static class UnitTest {
        
        /**
         * Clears all configuration once the class finishes, so keys set here do not leak into
         * other test classes in the same JVM.
         */
        @AfterClass
        public static void cleanup() {
            ConfigurationManager.getConfigInstance().clear();
        }
        
        /********************************
         * 
         * BEGIN TEST HYSTRIX INTEGER DEFAULTS
         * 
         ********************************/
        @Test
        public void  testIntegerCodeDefault() {
            // With an empty Setter and no keys set, the value must come from the Hystrix fallback.
            HystrixCommandProperties properties = new NFHystrixPropertiesCommand(TestKey.TEST, HystrixCommandProperties.Setter(),  "unitTestPrefix");
            assertNotNull(properties.metricsRollingStatisticalWindowInMilliseconds().get());
            
            // An anonymous subclass with another key gives the plain Hystrix value to compare
            // against, showing that the fallback is the stock default.
            HystrixCommandProperties hystrixImpl =  new HystrixCommandProperties(HystrixCommandKey.Factory.asKey("RandomKey")){};
            assertEquals(hystrixImpl.metricsRollingStatisticalWindowInMilliseconds().get(), properties.metricsRollingStatisticalWindowInMilliseconds().get());
        }
        
        @Test
        public void  testIntegerBuilderOverride() {
            HystrixCommandProperties properties = new NFHystrixPropertiesCommand(TestKey.TEST,
                    HystrixCommandProperties.Setter().withMetricsRollingStatisticalWindowInMilliseconds(5000),  
                    "unitTestPrefix");
            // No keys are set, so the Setter value 5000 is what the per-command link returns as
            // its default.
            assertEquals(5000, (int) properties.metricsRollingStatisticalWindowInMilliseconds().get());
        }
        
        
        @Test
        public void  testIntegerGlobalDynamicOverrideOfCodeDefault() throws Exception {
            HystrixCommandProperties properties = new NFHystrixPropertiesCommand(TestKey.TEST, HystrixCommandProperties.Setter(),  "unitTestPrefix");
            // Set after construction, the shared key still takes effect because the property is
            // looked up at get() time; with no Setter value the chain reaches this link and
            // returns 1234.
            ConfigurationManager.getConfigInstance().setProperty("unitTestPrefix.circuit.defaultStatisticalWindow", 1234);
            assertEquals(1234, (int) properties.metricsRollingStatisticalWindowInMilliseconds().get());
            ConfigurationManager.getConfigInstance().clearProperty("unitTestPrefix.circuit.defaultStatisticalWindow");
        }   
        
        @Test
        public void  testIntegerInstanceBuilderOverrideOfGlobalDynamicOverride() throws Exception {
            HystrixCommandProperties properties = new NFHystrixPropertiesCommand(TestKey.TEST,
                    HystrixCommandProperties.Setter().withMetricsRollingStatisticalWindowInMilliseconds(5000),
                    "unitTestPrefix");
            ConfigurationManager.getConfigInstance().setProperty("unitTestPrefix.circuit.defaultStatisticalWindow", 3456);
            // The Setter's 5000 is the per-command link's default, so the chain stops there and
            // the shared 3456 is not reached.
            assertEquals(5000, (int) properties.metricsRollingStatisticalWindowInMilliseconds().get());
            ConfigurationManager.getConfigInstance().clearProperty("unitTestPrefix.circuit.defaultStatisticalWindow");
        }   
        
        @Test
        public void  testIntegerInstanceDynamicOverrideOfEverything() throws Exception {
            HystrixCommandProperties properties = new NFHystrixPropertiesCommand(TestKey.TEST,
                    HystrixCommandProperties.Setter().withMetricsRollingStatisticalWindowInMilliseconds(5000),
                    "unitTestPrefix");
            ConfigurationManager.getConfigInstance().setProperty("unitTestPrefix.circuit.defaultStatisticalWindow", 1234);
            // A per-command key beats both the Setter value 5000 and the shared 1234, so 3456 is
            // expected.
            ConfigurationManager.getConfigInstance().setProperty("unitTestPrefix.circuit.TEST.statisticalWindow", 3456);
            assertEquals(3456, (int) properties.metricsRollingStatisticalWindowInMilliseconds().get());
            // Each test removes the keys it set so later tests start with nothing configured.
            ConfigurationManager.getConfigInstance().clearProperty("unitTestPrefix.circuit.defaultStatisticalWindow");
            ConfigurationManager.getConfigInstance().clearProperty("unitTestPrefix.circuit.TEST.statisticalWindow");
        }   
        
        /********************************
         * 
         * BEGIN TEST HYSTRIX BOOLEAN DEFAULTS
         * 
         ********************************/
        @Test
        public void  testBooleanCodeDefault() {
            HystrixCommandProperties properties = new NFHystrixPropertiesCommand(TestKey.TEST, HystrixCommandProperties.Setter(),  "unitTestPrefix");
            // Nothing is configured, so this proves the Hystrix fallback yields a non-null boolean
            // for force-closed.
            assertNotNull(properties.circuitBreakerForceClosed().get());
        }
        
        @Test
        public void  testBooleanBuilderOverride1() {
            HystrixCommandProperties properties = new NFHystrixPropertiesCommand(TestKey.TEST,
                    HystrixCommandProperties.Setter().withCircuitBreakerForceClosed(true),
                    "unitTestPrefix");
            // The Setter value true reaches circuitBreakerForceClosed() through the `ignoreErrors`
            // chain.
            assertEquals(true, properties.circuitBreakerForceClosed().get());
        }
        
        @Test
        public void  testBooleanBuilderOverride2() {
            HystrixCommandProperties properties = new NFHystrixPropertiesCommand(TestKey.TEST,
                    HystrixCommandProperties.Setter().withCircuitBreakerForceClosed(false),
                    "unitTestPrefix");
            // Checks that a false Setter value is returned as false rather than being treated as
            // missing.
            assertEquals(false, properties.circuitBreakerForceClosed().get());
        }

        @Test
        public void  testBooleanGlobalDynamicOverrideOfCodeDefault() throws Exception {
            HystrixCommandProperties properties = new NFHystrixPropertiesCommand(TestKey.TEST, HystrixCommandProperties.Setter(),  "unitTestPrefix");
            ConfigurationManager.getConfigInstance().setProperty("unitTestPrefix.circuit.defaultIgnoreErrors", true);
            // Sets the shared `defaultIgnoreErrors` key, which the chain reaches because the
            // Setter gave no value.
            assertEquals(true, properties.circuitBreakerForceClosed().get());
            ConfigurationManager.getConfigInstance().clearProperty("unitTestPrefix.circuit.defaultIgnoreErrors");
        }   
        
        @Test
        public void  testBooleanInstanceBuilderOverrideOfGlobalDynamicOverride1() throws Exception {
            HystrixCommandProperties properties = new NFHystrixPropertiesCommand(TestKey.TEST,
                    HystrixCommandProperties.Setter().withCircuitBreakerForceClosed(true),
                    "unitTestPrefix");
            ConfigurationManager.getConfigInstance().setProperty("unitTestPrefix.circuit.defaultIgnoreErrors", false);
            // The Setter value true outranks the shared key set to false.
            assertEquals(true, properties.circuitBreakerForceClosed().get());
            ConfigurationManager.getConfigInstance().clearProperty("unitTestPrefix.circuit.defaultIgnoreErrors");
        }   
        
        @Test
        public void  testBooleanInstanceBuilderOverrideOfGlobalDynamicOverride2() throws Exception {
            HystrixCommandProperties properties = new NFHystrixPropertiesCommand(TestKey.TEST,
                    HystrixCommandProperties.Setter().withCircuitBreakerForceClosed(false),
                    "unitTestPrefix");
            ConfigurationManager.getConfigInstance().setProperty("unitTestPrefix.circuit.defaultIgnoreErrors", true);
            // The Setter value false also outranks the shared key, so a false default still ends
            // the chain.
            assertEquals(false, properties.circuitBreakerForceClosed().get());
            ConfigurationManager.getConfigInstance().clearProperty("unitTestPrefix.circuit.defaultIgnoreErrors");
        }          
        
        @Test
        public void  testBooleanInstanceDynamicOverrideOfEverything() throws Exception {
            HystrixCommandProperties properties = new NFHystrixPropertiesCommand(TestKey.TEST,
                    HystrixCommandProperties.Setter().withCircuitBreakerForceClosed(false),
                    "unitTestPrefix");
            ConfigurationManager.getConfigInstance().setProperty("unitTestPrefix.circuit.defaultIgnoreErrors", false);
            ConfigurationManager.getConfigInstance().setProperty("unitTestPrefix.circuit.TEST.ignoreErrors", true);
            // The per-command key `TEST.ignoreErrors` outranks both the Setter's false and the
            // shared key's false.
            assertEquals(true, properties.circuitBreakerForceClosed().get());
            ConfigurationManager.getConfigInstance().clearProperty("unitTestPrefix.circuit.defaultIgnoreErrors");
            ConfigurationManager.getConfigInstance().clearProperty("unitTestPrefix.circuit.TEST.ignoreErrors");
        }   
        
        /********************************
         * 
         * BEGIN DEPENDENCY MANAGER SPECIFIC
         * 
         ********************************/       
        @Test
        public void testThreadPoolOnlyHasInstanceOverride() throws Exception {
            HystrixCommandProperties properties = new NFHystrixPropertiesCommand(TestKey.TEST,
                    HystrixCommandProperties.Setter(),  "unitTestPrefix");
            // The thread-pool setting has no shared key, so this `default.threadPool` entry is
            // ignored and the result stays null.
            ConfigurationManager.getConfigInstance().setProperty("unitTestPrefix.circuit.default.threadPool", 1234);
            assertEquals(null, properties.executionIsolationThreadPoolKeyOverride().get());
            ConfigurationManager.getConfigInstance().setProperty("unitTestPrefix.circuit.TEST.threadPool", "testPool");
            // Only the per-command key `TEST.threadPool` is read for the thread-pool override.
            assertEquals("testPool", properties.executionIsolationThreadPoolKeyOverride().get());
            ConfigurationManager.getConfigInstance().clearProperty("unitTestPrefix.circuit.default.threadPool");
            ConfigurationManager.getConfigInstance().clearProperty("unitTestPrefix.circuit.TEST.threadPool");
        }
        
        @Test
        public void testRunInSeparateThread() {
            HystrixCommandProperties properties = new NFHystrixPropertiesCommand(TestKey.TEST, HystrixCommandProperties.Setter(),  "unitTestPrefix");
            HystrixCommandProperties hystrixImpl =  new HystrixCommandProperties(HystrixCommandKey.Factory.asKey("RandomKey")){};
            // With nothing configured, the strategy must equal the one the plain Hystrix
            // properties report.
            assertEquals(hystrixImpl.executionIsolationStrategy().get(), properties.executionIsolationStrategy().get());
            //by default HystrixCommandProperties should be run with THREAD
            assertEquals(ExecutionIsolationStrategy.THREAD, properties.executionIsolationStrategy().get());
            //override the instance property
            ConfigurationManager.getConfigInstance().setProperty("unitTestPrefix.circuit.TEST.runInSeparateThread", false);
            // After the per-command key is set to false, the change callback re-derives SEMAPHORE,
            // so the result no longer matches the Hystrix value.
            assertNotSame(hystrixImpl.executionIsolationStrategy().get(), properties.executionIsolationStrategy().get());
            assertEquals(ExecutionIsolationStrategy.SEMAPHORE, properties.executionIsolationStrategy().get());
            //change the instance property back
            ConfigurationManager.getConfigInstance().setProperty("unitTestPrefix.circuit.TEST.runInSeparateThread", true);
            // Setting the key back to true triggers the callback again and yields THREAD.
            assertEquals(ExecutionIsolationStrategy.THREAD, properties.executionIsolationStrategy().get());
            // Clear the changed property.
            ConfigurationManager.getConfigInstance().clearProperty("unitTestPrefix.circuit.TEST.runInSeparateThread");
            // With the key cleared, the per-command link falls back to its default, which is true
            // because the empty Setter's null strategy was encoded as true, so THREAD is returned.
            assertEquals(ExecutionIsolationStrategy.THREAD, properties.executionIsolationStrategy().get());
            assertEquals(hystrixImpl.executionIsolationStrategy().get(), properties.executionIsolationStrategy().get());

        }
        
        

        
        /**
         * Supplies the command key whose name(), TEST, appears in every per-command key these
         * tests set.
         */
        public static enum TestKey implements HystrixCommandKey {
            TEST
        };
        
        
    }

}
