/*
 * Builds an Astyanax connection pool configuration from prefixed properties in two ways. For
 * numeric limits and timeouts, the constructor makes one FastProperty handle per setting. Each
 * overridden getter then returns that handle's integer on every call, passing the parent's value
 * as the default. Failover policy, latency score strategy and seed servers are read once in the
 * constructor and pushed into the parent with setters. Each of these three sits in its own try, so
 * a bad value is logged and skipped without blocking the others. The constructor also sets the
 * default port and attaches an OperationMonkeyFilterFactory under the same prefix.
 */
package com.netflix.cassandra.config;

import com.google.common.base.CaseFormat;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.cassandra.OperationMonkeyFilterFactory;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import org.apache.commons.lang.StringUtils;

/**
 * Provides an Astyanax connection pool configuration which reads property values
 * from NetflixConfiguration and configures the pool accordingly.
 */
public class PropertyConnectionPoolConfigurationImpl
        extends ConnectionPoolConfigurationImpl {
    
    private static ILog LOG = LogManager.getLogger(PropertyConnectionPoolConfigurationImpl.class);

    private static final int  DEFAULT_RPC_PORT  = 7102;
    
    /**
     * Configuration property keys.
     */
    public enum Property {
        MAX_WAIT_TIME_WHEN_EXHAUSTED,
        MAX_CONNS_PER_HOST,
        MAX_CONNS,
        INIT_CONNS_PER_HOST,
        SOCKET_TIMEOUT,
        CONNECT_TIMEOUT,
        CONNECTION_LIMITER_WINDOW_SIZE,
        CONNECTION_LIMITER_MAX_PENDING_COUNT,
        MAX_PENDING_CONNECTIONS_PER_HOST,
        MAX_BLOCKED_THREADS_PER_HOST,
        TIMEOUT_WINDOW,
        MAX_TIMEOUT_COUNT,
        RETRY_MAX_DELAY_SLICE,
        RETRY_DELAY_SLICE,
        RETRY_SUSPEND_WINDOW,
        FAILOVER_POLICY,
        CONNECTION_POOL,
        SERVERS,
        MAX_FAILOVER_COUNT,
        LATENCY_SCORE_STRATEGY,
    }
    
    /**
     * These handles are created in the constructor and read by the getters below on every call, so
     * every getter depends on the constructor having assigned them.
     */
    private FastProperty FAST_MAX_CONNS_PER_HOST;
    private FastProperty FAST_MAX_CONNS;
    private FastProperty FAST_INIT_CONNS_PER_HOST;
    private FastProperty FAST_MAX_TIMEOUT_WHEN_EXHAUSTED;

    private FastProperty FAST_MAX_FAILOVER_COUNT;
    private FastProperty FAST_SOCKET_TIMEOUT;
    private FastProperty FAST_CONNECT_TIMEOUT;
    private FastProperty FAST_CONNECTION_LIMITER_WINDOW_SIZE;
    private FastProperty FAST_CONNECTION_LIMITER_MAX_PENDING_COUNT;
    private FastProperty FAST_MAX_PENDING_CONNECTIONS_PER_HOST;
    private FastProperty FAST_MAX_BLOCKED_THREADS_PER_HOST;
    private FastProperty FAST_MAX_TIMEOUT_COUNT;
    private FastProperty FAST_TIMEOUT_WINDOW;
    private FastProperty FAST_RETRY_MAX_DELAY_SLICE;
    private FastProperty FAST_RETRY_DELAY_SLICE;
    private FastProperty FAST_RETRY_SUSPEND_WINDOW;

    public PropertyConnectionPoolConfigurationImpl(String propertyPrefix) throws ConnectionException {
        // The parent receives the prefix exactly as passed, before the trailing dot is added
        // below.
        super(propertyPrefix);
        
        // Keys need one dot after the prefix: "pool" becomes "pool.", and a prefix already ending
        // in "." is kept as is.
        if (!StringUtils.endsWith(propertyPrefix, ".")) {
            propertyPrefix += ".";
        }

        // A fixed default port. No property in this class overrides it.
        setPort(DEFAULT_RPC_PORT);
        
        FAST_MAX_CONNS_PER_HOST = FastProperty.getInstance(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.MAX_CONNS_PER_HOST.name()));
        FAST_INIT_CONNS_PER_HOST = FastProperty.getInstance(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.INIT_CONNS_PER_HOST.name()));
        FAST_MAX_CONNS = FastProperty.getInstance(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.MAX_CONNS.name()));
        FAST_MAX_TIMEOUT_WHEN_EXHAUSTED = FastProperty.getInstance(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.MAX_WAIT_TIME_WHEN_EXHAUSTED.name()));
        FAST_MAX_FAILOVER_COUNT = FastProperty.getInstance(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.MAX_FAILOVER_COUNT.name()));
        FAST_SOCKET_TIMEOUT = FastProperty.getInstance(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.SOCKET_TIMEOUT.name()));
        FAST_CONNECT_TIMEOUT = FastProperty.getInstance(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.CONNECT_TIMEOUT.name()));
        FAST_CONNECTION_LIMITER_WINDOW_SIZE = FastProperty.getInstance(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.CONNECTION_LIMITER_WINDOW_SIZE.name()));
        FAST_CONNECTION_LIMITER_MAX_PENDING_COUNT = FastProperty.getInstance(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.CONNECTION_LIMITER_MAX_PENDING_COUNT.name()));
        FAST_MAX_PENDING_CONNECTIONS_PER_HOST = FastProperty.getInstance(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.MAX_PENDING_CONNECTIONS_PER_HOST.name()));
        FAST_MAX_BLOCKED_THREADS_PER_HOST = FastProperty.getInstance(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.MAX_BLOCKED_THREADS_PER_HOST.name()));
        FAST_MAX_TIMEOUT_COUNT = FastProperty.getInstance(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.MAX_TIMEOUT_COUNT.name()));
        FAST_TIMEOUT_WINDOW = FastProperty.getInstance(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.TIMEOUT_WINDOW.name()));
        FAST_RETRY_MAX_DELAY_SLICE = FastProperty.getInstance(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.RETRY_MAX_DELAY_SLICE.name()));
        FAST_RETRY_DELAY_SLICE = FastProperty.getInstance(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.RETRY_DELAY_SLICE.name()));
        FAST_RETRY_SUSPEND_WINDOW = FastProperty.getInstance(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.RETRY_SUSPEND_WINDOW.name()));

        // Reused by the three lookups below, so the failover error message can report the raw text
        // that failed.
        String value = null;
        
        try {
            NetflixConfiguration config = NetflixConfiguration.getInstance();
    
            try {
                // The cast throws ClassCastException if the stored value is not a String. The
                // inner catch logs it, and the remaining lookups still run.
                value = (String)config.getProperty(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.FAILOVER_POLICY.name()));
                if (value != null) {
                    // The match ignores case: FAST gives 0 failovers, NEXT gives 1 and ALL gives
                    // -1. Any other text is only logged, and the parent's count stays as it was.
                    if ("FAST".compareToIgnoreCase(value) == 0) {
                        setMaxFailoverCount(0);
                    }
                    else if ("NEXT".compareToIgnoreCase(value) == 0) {
                        setMaxFailoverCount(1);
                    }
                    else if ("ALL".compareToIgnoreCase(value) == 0) {
                        setMaxFailoverCount(-1);
                    }
                    else {
                        LOG.warn("Invalid failoverPolicy " + value);
                    }
                }
            }
            catch (Exception e) {
                LOG.error("Failed to process PROF_FAILOVER_POLICY: " + value, e);
            }
            
            try {
                value = (String)config.getProperty(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.LATENCY_SCORE_STRATEGY.name()));
                if (value != null) {
                    if ("SMA".compareToIgnoreCase(value) == 0) {
                        // Both strategies receive the normalized prefix, so they read their own
                        // settings under the same namespace.
                        setLatencyScoreStrategy(new PropertySmaLatencyScoreStrategy(propertyPrefix));
                    }
                    else if ("EMA".compareToIgnoreCase(value) == 0) {
                        setLatencyScoreStrategy(new PropertyEmaLatencyScoreStrategy(propertyPrefix));
                    }
                    else {
                        LOG.warn("Unknown latency score strategy " + value);
                    }
                }
            } 
            catch (Exception e) {
                LOG.error("Failed to process LATENCY_SCORE_STRATEGY", e);
            }
            
            try {
                value = (String)config.getProperty(propertyPrefix + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, Property.SERVERS.name()));
                if (value != null) {
                    // The raw string goes to setSeeds; it is not split or checked here.
                    setSeeds(value);
                }
            }
            catch (Exception e) {
                LOG.error("Failed to process SERVERS", e);
            }

            // Attached whenever the earlier steps did not throw. With the monkey's default
            // probabilities of 0, it adds no delay or failure. The prefix already ends in a dot
            // here, so its keys read like "pool.monkey.errorProbability".
            setOperationFilterFactory(new OperationMonkeyFilterFactory(propertyPrefix));
        } 
        catch (Exception e) {
            // Unlike the client configuration, errors here are only logged, and construction still
            // completes with whatever was applied before the failure.
            LOG.warn(e);
        }

        // Goes through the overridden getter, so a maxFailoverCount property of 0 triggers this
        // warning even when failoverPolicy set a different count.
        if (getMaxFailoverCount() == 0) {
            LOG.warn("failoverCount for " + getName() + " is set to 0.  Operation failover is disabled.");
        }
        LOG.info(this.toString());
    }

    @Override
    public int getMaxConnsPerHost() {
        // The getters below follow this shape: the property's integer is returned, with the
        // parent's current value passed as the default.
        return FAST_MAX_CONNS_PER_HOST.getInteger(super.getMaxConnsPerHost());
    }

    @Override
    public int getMaxConns() {
        return FAST_MAX_CONNS.getInteger(super.getMaxConns());
    }

    @Override
    public int getInitConnsPerHost() {
        return FAST_INIT_CONNS_PER_HOST.getInteger(super.getInitConnsPerHost());
    }

    @Override
    public int getMaxTimeoutWhenExhausted() {
        return FAST_MAX_TIMEOUT_WHEN_EXHAUSTED.getInteger(super.getMaxTimeoutWhenExhausted());
    }

    @Override
    public int getMaxFailoverCount() {
        // Because the maxFailoverCount property is consulted first, it can override the count set
        // from failoverPolicy. For example, policy ALL stores -1, but a property value of 2 makes
        // this return 2.
        return FAST_MAX_FAILOVER_COUNT.getInteger(super.getMaxFailoverCount());
    }

    @Override
    public int getSocketTimeout() {
        int timeout = FAST_SOCKET_TIMEOUT.getInteger(super.getSocketTimeout());
        // The accepted range is 1 to 60000, and the parent's value is clamped too. For example, 0,
        // -5 or 70000 all return 11000, while 5000 or 60000 pass through unchanged.
        if (timeout <= 0  || timeout > 60000) {
            timeout = 11000;   // Don't allow non sane value to set timeouts to 0
        }
        return timeout;
    }

    @Override
    public int getConnectTimeout() {
        return FAST_CONNECT_TIMEOUT.getInteger(super.getConnectTimeout());
    }

    @Override
    public int getConnectionLimiterWindowSize() {
        return FAST_CONNECTION_LIMITER_WINDOW_SIZE.getInteger(super.getConnectionLimiterWindowSize());
    }

    public int getConnectionLimiterMaxPendingCount() {
        return FAST_CONNECTION_LIMITER_MAX_PENDING_COUNT.getInteger(super.getConnectionLimiterMaxPendingCount());
    }

    @Override
    public int getMaxPendingConnectionsPerHost() {
        return FAST_MAX_PENDING_CONNECTIONS_PER_HOST.getInteger(super.getMaxPendingConnectionsPerHost());
    }

    @Override
    public int getMaxBlockedThreadsPerHost() {
        return FAST_MAX_BLOCKED_THREADS_PER_HOST.getInteger(super.getMaxBlockedThreadsPerHost());
    }

    @Override
    public int getMaxTimeoutCount() {
        return FAST_MAX_TIMEOUT_COUNT.getInteger(super.getMaxTimeoutCount());
    }

    @Override
    public int getTimeoutWindow() {
        return FAST_TIMEOUT_WINDOW.getInteger(super.getTimeoutWindow());
    }

    @Override
    public int getRetrySuspendWindow() {
        return FAST_RETRY_SUSPEND_WINDOW.getInteger(super.getRetrySuspendWindow());
    }

    @Override
    public int getRetryMaxDelaySlice() {
        return FAST_RETRY_MAX_DELAY_SLICE.getInteger(super.getRetryMaxDelaySlice());
    }

    @Override
    public int getRetryDelaySlice() {
        return FAST_RETRY_DELAY_SLICE.getInteger(super.getRetryDelaySlice());
    }
    
    
}
