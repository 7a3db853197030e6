/*
 * Checks that an ILog from LogManager.getLogger passes each level and printf form to the log4j
 * logger of the same name with the right level, message and throwable. It also checks that
 * disabled levels skip formatting and that a bad format string is logged with its exception at the
 * same level. The capture appender added in setUp records each event and also renders it with the
 * layout of the root logger's "stdout" appender, so the caller location can be checked. setUp sets
 * the logger to DEBUG without additivity; tearDown removes the appender and restores additivity
 * but leaves the level as it is.
 */
package com.netflix.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.netflix.logging.log4jAdapter.NFPatternLayout;

public class NamedLoggerTest {

    private static final String NAME = "com.netflix.logging.NamedLoggerTest.job";

    private final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
    private final List<String> lines = new ArrayList<String>();
    private final AppenderSkeleton capture = new AppenderSkeleton() {
        protected void append(LoggingEvent event) {
            events.add(event);
            // The layout is assigned in setUp after this appender is built, so it is read through
            // the enclosing instance at append time.
            lines.add(NamedLoggerTest.this.layout.format(event));
        }
        public void close() {
        }
        public boolean requiresLayout() {
            return false;
        }
    };
    private ILog log;
    private Layout layout;

    @BeforeClass
    public static void defaultLogger() {
        // Another test in this JVM may have registered a different logger; the job runs on the default one.
        if (!(LogManager.getLoggingAdapter() instanceof CorePlatformLogger)) {
            LogManager.registerLogger(new CorePlatformLogger());
        }
    }

    @Before
    public void setUp() {
        log = LogManager.getLogger(NAME);
        // The layout the platform's default logger gave its console appender.
        layout = Logger.getRootLogger().getAppender("stdout").getLayout();
        Logger.getLogger(NAME).addAppender(capture);
        // DEBUG lets all five levels through; disabledLevelIsNotFormatted lowers this to WARN for
        // its own run.
        Logger.getLogger(NAME).setLevel(Level.DEBUG);
        Logger.getLogger(NAME).setAdditivity(false);
    }

    @After
    public void tearDown() {
        Logger.getLogger(NAME).removeAppender(capture);
        Logger.getLogger(NAME).setAdditivity(true);
    }

    @Test
    public void eachLevelAndPrintfFormReachLog4jWithTheLayout() {
        assertTrue(layout instanceof NFPatternLayout);
        RuntimeException boom = new RuntimeException("boom");

        log.debug("plain debug");
        log.info("plain info");
        log.warn("plain warn", boom);
        // error with only a Throwable gives an empty message, "" at index 3, with the exception
        // attached.
        log.error(boom);
        log.fatal("plain fatal");
        // "%05.2f" of 3.14159 means two decimals, zero-padded to width 5, which gives "03.14".
        log.debugf("%s=%05.2f", "x", 3.14159);
        // Explicit argument indexes reorder the values: 3$ is "three", 2$ is "two" and 1$ is 1,
        // which gives "three two 1".
        log.infof("%3$s %2$s %1$d", 1, "two", "three");
        log.warnf("warn %d", 7);
        // The throwable comes before the format arguments, so "job" fills %s to give "failed job"
        // and boom is attached to the event.
        log.errorf("failed %s", boom, "job");
        log.fatalf("fatal %s", "end");

        assertEquals(10, events.size());
        Level[] levels = {Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL,
                Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL};
        String[] messages = {"plain debug", "plain info", "plain warn", "", "plain fatal",
                "x=03.14", "three two 1", "warn 7", "failed job", "fatal end"};
        for (int i = 0; i < levels.length; i++) {
            assertEquals(levels[i], events.get(i).getLevel());
            assertEquals(messages[i], events.get(i).getMessage());
        }
        assertSame(boom, events.get(2).getThrowableInformation().getThrowable());
        assertSame(boom, events.get(3).getThrowableInformation().getThrowable());
        assertSame(boom, events.get(8).getThrowableInformation().getThrowable());

        // "%d %-5p %C:%L [%t] [%M] %m%n": the location is the code that called the ILog.
        String prefix = "INFO  " + NamedLoggerTest.class.getName() + ":";
        // Index 6 is the infof line. The pattern checks the timestamp, the level padded to five
        // characters, the calling class and line, the thread, the calling method and the message
        // followed by the line separator.
        String line = lines.get(6);
        assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3} " + java.util.regex.Pattern.quote(prefix)
                + "\\d+ \\[.+\\] \\[eachLevelAndPrintfFormReachLog4jWithTheLayout\\] three two 1" + System.getProperty("line.separator")));
    }

    @Test
    public void disabledLevelIsNotFormatted() {
        Logger.getLogger(NAME).setLevel(Level.WARN);
        // Its toString throws, so any formatting of the arguments at a disabled level fails the
        // test.
        Object neverPrinted = new Object() {
            public String toString() {
                throw new AssertionError("formatted although the level is off");
            }
        };
        log.debugf("%s", neverPrinted);
        log.infof("%s", neverPrinted);
        assertFalse(log.isDebugEnabled());
        assertFalse(log.isLevelEnabled(LogManager.Level.INFO));
        assertTrue(log.isLevelEnabled(LogManager.Level.WARN));
        assertTrue(events.isEmpty());
    }

    @Test
    public void wrongFormatIsLoggedWithItsErrorAtTheSameLevel() {
        // A String for %d makes the formatter throw an IllegalFormatConversionException, a
        // subclass of IllegalFormatException, which is expected attached to a WARN event.
        log.warnf("%d", "not a number");
        assertEquals(1, events.size());
        assertEquals(Level.WARN, events.get(0).getLevel());
        assertEquals("Could not log this since the given format string was wrong :", events.get(0).getMessage());
        assertTrue(events.get(0).getThrowableInformation().getThrowable() instanceof java.util.IllegalFormatException);
    }
}
