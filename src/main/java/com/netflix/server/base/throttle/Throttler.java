/*
 * Abstract contract for request throttlers, with a factory that picks the implementation class
 * from configuration and falls back to DefaultThrottler when no class is named or the
 * configuration instance is null.
 */
package com.netflix.server.base.throttle;

import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.IOException;

import javax.servlet.ServletRequest;

/**
 * This is an abstract base class for any implementations of throttling of a request based
 * on factors such as server load and inbound request rate.
 *
 */
public abstract class Throttler {
    private static final String THROTTLER_IMPL_CLASS_NAME = "netflix.server.base.throttler.impl";
    private static ILog logger = LogManager.getLogger(Throttler.class);

    public static Throttler getInstance() {
        // Kept when configuration is missing or names no class.
        Class<? extends Throttler> throttlerClass = DefaultThrottler.class;
        String className = null;
        try {
            NetflixConfiguration netflixConf = NetflixConfiguration.getConfigInstance();
            if (netflixConf != null) {
                className = netflixConf.getString(THROTTLER_IMPL_CLASS_NAME);
                if (className != null) {
                    // Resolves the named class, constrained to Throttler subtypes.
                    throttlerClass = netflixConf.getClass(THROTTLER_IMPL_CLASS_NAME, Throttler.class);
                }
            } else {
                logger.warn("Unable to get NetflixConfigurationInstance, using DefaultThrottler for throttling");
            }
            // Needs an accessible no-arg constructor; each call builds a fresh instance, though
            // DefaultThrottler's counters are static and shared across instances.
            return throttlerClass.newInstance();
        } catch (Exception e) {
            // Any lookup or construction failure becomes an unchecked exception whose message
            // names the configured class, or the default class when none was configured.
            throw new RuntimeException("Unable to instantiate throttler implementation class (" +
                (className == null ? throttlerClass.toString() : className)  + ")", e);
        }
    }

    public abstract boolean shouldRequestBeThrottled(ServletRequest request) throws IOException;
    public abstract void notifyAfterRequest(ServletRequest request) throws IOException;
}
