/*
 * Registers a LogEntry subscriber on the event bus and logs one line without and one with a
 * request context level. It checks that only the second line is published, as a LogEntry carrying
 * the message and the logger name. The context is cleared and the subscriber unregistered in
 * finally blocks.
 */
package com.netflix.logging;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.junit.Test;

import com.netflix.eventbus.impl.EventBusProvider;
import com.netflix.eventbus.spi.Subscribe;
import com.netflix.logging.aspects.LoggingAspect;
import com.netflix.logging.dto.LogEntry;

public class RequestLevelLoggingEventBusAppenderTest {

    public static class LogEntrySubscriber {
        /**
         * A blocking queue, so the test can wait for delivery with a timeout.
         */
        final LinkedBlockingQueue<LogEntry> got = new LinkedBlockingQueue<LogEntry>();

        @Subscribe
        public void onEntry(LogEntry entry) {
            got.add(entry);
        }
    }

    @Test
    public void linesArePublishedOnlyWithARequestContextLevel() throws Exception {
        LogEntrySubscriber subscriber = new LogEntrySubscriber();
        EventBusProvider.getEventBus().registerSubscriber(subscriber);
        try {
            Logger app = Logger.getLogger("app.request");
            app.setAdditivity(false);
            app.addAppender(new RequestLevelLoggingEventBusAppender());
            app.info("without context");
            LoggingAspect.setContextLevel(LogManager.Level.DEBUG);
            try {
                app.info("with context");
            } finally {
                LoggingAspect.clearLoggingContext();
            }
            LogEntry entry = subscriber.got.poll(5, TimeUnit.SECONDS);
            assertEquals("with context", entry.getMessagePrefix());
            assertEquals("app.request", entry.getLoggingClass());
            // A further 300 ms poll returning null shows that the line logged without a context
            // level was not published.
            assertEquals(null, subscriber.got.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            EventBusProvider.getEventBus().unregisterSubscriber(subscriber);
        }
    }
}
