/*
 * Checks that LogManager.registerLogger starts the new logger, stops the previous one and routes
 * later static and named calls to the new one, while an ILog obtained earlier stays bound to the
 * logger that was current then. It also checks that the default CorePlatformLogger hands a line
 * logged with a log type to log4j. RecordingLogger stands in for a real logger by appending to
 * lists, and the @After step registers a fresh CorePlatformLogger so later tests see the default.
 */
package com.netflix.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.netflix.logging.annotations.Annotatable;

public class LogManagerTest {

    /** A logger that records what reaches it. */
    static class RecordingLogger extends DummyLogger {
        final List<String> calls = new ArrayList<String>();
        final List<Annotatable> events = new ArrayList<Annotatable>();

        public void start() {
            calls.add("start");
        }

        public void stop() {
            calls.add("stop");
        }

        public void logEvent(Annotatable e) {
            events.add(e);
        }

        /**
         * The name itself is the logger handle, so the five-argument log records it as a prefix,
         * as in "early ERROR kept".
         */
        public Object getLogger(String name) {
            return name;
        }

        /**
         * Every level counts as enabled, so no call is filtered before it reaches log.
         */
        public boolean isLevelEnabled(Object logger, LogManager.Level severity) {
            return true;
        }

        public void log(String errorMessage, Object o, LogManager.Level severity) {
            calls.add(severity + " " + o);
        }

        public void log(String callerFQCN, String errorMessage, Object o, LogManager.Level severity, Object logger) {
            calls.add(logger + " " + severity + " " + o);
        }
    }

    @After
    public void restoreDefaultLogger() {
        LogManager.registerLogger(new CorePlatformLogger());
    }

    @Test
    public void registeringStopsThePreviousLoggerAndRoutesLinesAndEventsToTheNewOne() {
        RecordingLogger first = new RecordingLogger();
        RecordingLogger second = new RecordingLogger();
        LogManager.registerLogger(first);
        ILog boundToFirst = LogManager.getLogger("early");
        assertSame(second, LogManager.registerLogger(second));
        assertSame(second, LogManager.getLogManager());

        LogManager.getLogger("late").infof("n=%d", 3);
        LogManager.warn("static");
        boundToFirst.error("kept");
        Annotatable event = new Annotatable() {
        };
        LogManager.logEvent(event);

        // The expected lists follow the call order. The first logger gets start when registered
        // and stop when the second replaces it, then the line from the ILog bound to it. The
        // second gets start, the named INFO line, and the static WARN through the three-argument
        // form, which carries no logger.
        assertEquals(Arrays.asList("start", "stop", "early ERROR kept"), first.calls);
        assertEquals(Arrays.asList("start", "late INFO n=3", "WARN static"), second.calls);
        assertEquals(Arrays.asList(event), second.events);
    }

    @Test
    public void theDefaultLoggerWritesALineLoggedWithALogType() {
        CorePlatformLogger core = new CorePlatformLogger();
        final List<Object> lines = new ArrayList<Object>();
        // The capture appender sits on the log4j logger named for CorePlatformLogger, and it is
        // removed in finally so it does not linger into other tests.
        org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger(CorePlatformLogger.class);
        org.apache.log4j.AppenderSkeleton capture = new org.apache.log4j.AppenderSkeleton() {
            protected void append(org.apache.log4j.spi.LoggingEvent event) {
                lines.add(event.getMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        log4j.addAppender(capture);
        try {
            core.log("cache warmed", LogManager.Level.INFO, "events");
        } finally {
            log4j.removeAppender(capture);
        }
        // The message reaching log4j is the plain text; the "events" log type does not appear in
        // it.
        assertEquals(Arrays.<Object>asList("cache warmed"), lines);
    }
}
