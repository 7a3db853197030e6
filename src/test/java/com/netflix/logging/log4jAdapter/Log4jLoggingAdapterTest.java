/*
 * Tests how Log4jLoggingAdapter routes event maps to log4j loggers. The adapter is built with
 * properties that configure one event logger at WARN. Logging at INFO to an unconfigured logger
 * leaves it at INFO and non-additive, with the shared customEventReference appender attached. The
 * configured logger stays non-additive, gets no appender and records nothing. The capture appender
 * shows that exactly one event was written and that it is the same map object that was passed in.
 */
package com.netflix.logging.log4jAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

import com.netflix.logging.LogManager;

public class Log4jLoggingAdapterTest {

    private final List<Object> events = new ArrayList<Object>();
    /**
     * Keeps each event's raw message object, so the assertion can compare identity; it never
     * formats, hence no layout is needed.
     */
    private final AppenderSkeleton capture = new AppenderSkeleton() {
        protected void append(LoggingEvent event) {
            events.add(event.getMessage());
        }
        public void close() {
        }
        public boolean requiresLayout() {
            return false;
        }
    };

    @After
    public void tearDown() {
        // Loggers are global in log4j, so the appender is detached here to keep it from capturing
        // events in later tests.
        Logger.getLogger("customEventReference").removeAppender(capture);
    }

    @Test
    public void eventsGoOnlyToTheCustomEventsAppenderUnlessTheirLoggerIsConfigured() {
        Properties props = new Properties();
        props.setProperty("log4j.logger.test.events.Configured", "WARN");
        Log4jLoggingAdapter adapter = new Log4jLoggingAdapter(props);
        // Attached after the adapter is built and before any log call, so that the appender copied
        // onto test.events.Played is this one.
        Logger.getLogger("customEventReference").addAppender(capture);
        Map<String, String> event = Collections.singletonMap("title", "played");

        adapter.log(event, LogManager.Level.INFO, "test.events.Played");
        adapter.log(event, LogManager.Level.INFO, "test.events.Configured");

        Logger played = Logger.getLogger("test.events.Played");
        assertFalse(played.getAdditivity());
        assertEquals(Level.INFO, played.getLevel());
        assertSame(capture, played.getAllAppenders().nextElement());
        Logger configured = Logger.getLogger("test.events.Configured");
        assertFalse(configured.getAdditivity());
        assertFalse(configured.getAllAppenders().hasMoreElements());
        assertEquals(1, events.size());
        assertSame(event, events.get(0));
    }
}
