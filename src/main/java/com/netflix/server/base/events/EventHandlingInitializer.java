/*
 * Sets up request eventing on the first init() call. It always registers a RequestEventPublisher,
 * then registers ContextualLoggingConsumer only when the configuration flag named by
 * REGISTER_ENABLE_TRACKING_CONSUMER is true; the flag defaults to false.
 */
package com.netflix.server.base.events;

import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.configuration.ConfigurationException;

/**
 * Entry point for enabling eventing for request handling.
 */
public class EventHandlingInitializer {

    private static final ILog LOGGER = LogManager.getLogger(EventHandlingInitializer.class);

    public static final String REGISTER_ENABLE_TRACKING_CONSUMER = "netflix.server.base.register.enable.tracking.consumer";

    private static AtomicBoolean initialized = new AtomicBoolean();

    public static void init() {
        // compareAndSet lets exactly one caller past this point, even when calls are concurrent;
        // every later call only logs and returns.
        if (!initialized.compareAndSet(false, true)) {
            LOGGER.debug("Event handling initializer already intialized, ignoring this init call.");
            return;
        }

        // The publisher is registered before the flag is read, so a configuration error below
        // leaves publishing in place and only skips the consumer.
        RequestEventPublisher requestEventPublisher = new RequestEventPublisher();
        requestEventPublisher.register();

        try {
            boolean enableTrackingConsumer = NetflixConfiguration.getInstance()
                    .getBoolean(REGISTER_ENABLE_TRACKING_CONSUMER, false);
            if (enableTrackingConsumer) {
                ContextualLoggingConsumer.register();
            } else {
                LOGGER.info("Enable tracking event consumer not registered with the event bus. If you indeed need this " +
                                "consumer, then set the property: " + REGISTER_ENABLE_TRACKING_CONSUMER + " to true. See " +
                                "class " + ContextualLoggingConsumer.class.getName() + " for details.");
            }
        } catch (ConfigurationException e) {
            // Both kinds of configuration failure are handled the same way: the error is logged,
            // the consumer is not registered, and no exception reaches the caller.
            LOGGER.error("Error getting value for property: " + REGISTER_ENABLE_TRACKING_CONSUMER + ", disabling the consumer.", e);
        } catch (FileNotFoundException e) {
            LOGGER.error("Error getting value for property: " + REGISTER_ENABLE_TRACKING_CONSUMER + ", disabling the consumer.", e);
        }
    }
}
