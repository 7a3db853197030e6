/*
 * Keeps a request logging level that follows a dynamic property and, once registered on the event
 * bus, starts contextual logging at that level for each NewRequestEvent it receives and passes
 * each LogEntry event on to LogManager. The level lives in a static AtomicReference: the property
 * callback writes it and the request handler reads it, so a property change affects later requests
 * without a restart. The consumer only joins the bus through register().
 */
package com.netflix.server.base.events;

import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.DynamicStringProperty;
import com.netflix.eventbus.filter.AlwaysFalseEventFilter;
import com.netflix.eventbus.impl.EventBusProvider;
import com.netflix.eventbus.spi.InvalidSubscriberException;
import com.netflix.eventbus.spi.Subscribe;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.dto.LogEntry;
import com.netflix.server.base.logging.ContextualLoggingHelper;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;

/**
 * A Log Consumer to register with the EventBus to enable/disable logging
 *
 * Sets the log level to use for request specific logs to enable tracking based on filters with the logging statements.
 *
 * This consumer can be registered with the {@link com.netflix.eventbus.spi.EventBus} using the property:
 *
 * 'netflix.server.base.register.enable.tracking.consumer=true'. So by default in a new project, it wont be registered.
 *
 */
class ContextualLoggingConsumer {

    private static final ILog LOGGER = LogManager.getLogger(ContextualLoggingConsumer.class);

    public static final String REQUEST_LOGGING_LEVEL_PROP = "netflix.server.base.request.logging.level";

    /**
     * Starts at DEBUG, which matches the property default, and only the property callback below
     * replaces it.
     */
    private static final AtomicReference<Level> loggingLevel = new AtomicReference<Level>(Level.DEBUG);
    /**
     * The callback runs when the property changes, and a null or empty value leaves the level
     * unchanged. Level.toLevel ignores case and falls back to DEBUG for unknown text, so "warn"
     * gives WARN while "verbose" gives DEBUG.
     */
    private static final DynamicStringProperty REQUEST_LOGGING_LEVEL =
            DynamicPropertyFactory.getInstance().getStringProperty(REQUEST_LOGGING_LEVEL_PROP, Level.DEBUG.toString(),
                    new Runnable() {
                        @Override
                        public void run() {
                            Level currentLevel = loggingLevel.get();
                            String newLevel = REQUEST_LOGGING_LEVEL.get();
                            if (null == newLevel || newLevel.isEmpty()) {
                                return;
                            }
                            // The new level is stored only if the reference still holds the level
                            // read at the start of the callback.
                            loggingLevel.compareAndSet(currentLevel, Level.toLevel(newLevel));
                        }
                    });

    /**
     * Asks for synchronous delivery where the bus allows it, with no batching, so each request
     * event is handled by itself. The debug line prints "not found" when the event carries no
     * context.
     */
    @Subscribe(syncIfAllowed = true, batchingStrategy = Subscribe.BatchingStrategy.None)
    void enableLogging(NewRequestEvent event) {
        LOGGER.debug("Enable tracking consumer received a new event with request id: " +
                (null != event.getContext() ? event.getContext().getRequestId() : "not found"));
        ContextualLoggingHelper.startContextualLogging(loggingLevel.get());
    }

    @Subscribe
    void consumeContextualLogs(LogEntry logEntry) {
        // Sends log entries that arrive on the bus out through LogManager.
        LogManager.logEvent(logEntry);
    }

    static void register() {
        // A rejected subscriber is logged and swallowed, so startup continues without filter-based
        // logging control.
        try {
            EventBusProvider.getEventBus().registerSubscriber(AlwaysFalseEventFilter.INSTANCE, new ContextualLoggingConsumer());
        } catch (InvalidSubscriberException e) {
            LOGGER.error("Failed to register enable tracking event consumer. You will not be able to enable/disable " +
                    "logging based on filters.", e);
        }
    }
}
