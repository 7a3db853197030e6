/*
 * Starts the platform so that NFLogger is the registered logger, then checks how annotated events,
 * counters, tracers and log lines come out of it. Events and lines are observed through Captured
 * appenders on log4j loggers named for the event class or for LogEntry. Counters and tracers are
 * read back per country from static aggregates and rendered as HTML and JSON. The country and
 * context are set through LoggingAspect and cleared in finally blocks so later tests do not
 * inherit them. stopPlatform shuts the platform down and then registers a DummyLogger.
 */
package com.netflix.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.netflix.library.NFLibraryManager;
import com.netflix.logging.annotations.Annotatable;
import com.netflix.logging.annotations.Column;
import com.netflix.logging.annotations.EventType;
import com.netflix.logging.annotations.Resource;
import com.netflix.logging.annotations.StaticColumn;
import com.netflix.logging.aggregator.RealTimeTracerAggregator;
import com.netflix.logging.aspects.LoggingAspect;
import com.netflix.logging.dto.LogEntry;
import com.netflix.logging.messaging.ConsumerStorageType;
import com.netflix.logging.messaging.EventAttribute;
import com.netflix.platform.core.PlatformManager;

public class NFLoggerTest {

    /**
     * The event type and the DB resource name are expected as entries of the logged map, under
     * EVENT_TYPE and ConsumerStorageType.DB.
     */
    @EventType("PLAYBACK")
    @Resource(type = ConsumerStorageType.DB, name = "PLAYBACK_LOG")
    public static class PlaybackEvent implements Annotatable, Serializable {
        /**
         * Expected in the logged map as SERIAL_VERSION_UID, which is why the assertion uses 7L.
         */
        private static final long serialVersionUID = 7L;

        @StaticColumn("SOURCE")
        public final String source = "tv";

        @Column("MOVIE_ID")
        public long getMovieId() {
            return 70001L;
        }
    }

    /** Keeps the events a log4j logger receives. */
    static class Captured extends AppenderSkeleton {
        /**
         * A copy-on-write list, so the test can read it while appends may come from another
         * thread.
         */
        final List<LoggingEvent> events = new CopyOnWriteArrayList<LoggingEvent>();

        protected void append(LoggingEvent event) {
            events.add(event);
        }

        public void close() {
        }

        public boolean requiresLayout() {
            return false;
        }
    }

    private static Captured capture(String loggerName) {
        Captured c = new Captured();
        Logger logger = Logger.getLogger(loggerName);
        // Additivity is off so that captured events are not also passed to parent appenders such
        // as the root console.
        logger.setAdditivity(false);
        logger.addAppender(c);
        return c;
    }

    @BeforeClass
    public static void startPlatform() throws Exception {
        // the platform registers the full logger when it starts
        Properties props = new Properties();
        props.setProperty("LOGGING.namespace", "test");
        NFLibraryManager.initLibrary(PlatformManager.class, props, true, false);
    }

    @AfterClass
    public static void stopPlatform() throws Exception {
        LoggingAspect.clearLoggingContext();
        NFLibraryManager.shutdownLibrary(PlatformManager.class);
        // the platform logger shut log4j down; leave a logger with nothing to stop
        LogManager.registerLogger(new DummyLogger(new Properties()));
    }

    @Test
    public void logsAnAnnotatedEventAsAMapToTheLoggerOfItsClass() {
        assertTrue(LogManager.getLogManager() instanceof NFLogger);
        Captured c = capture(PlaybackEvent.class.getName());
        LogManager.logEvent(new PlaybackEvent());
        assertEquals(1, c.events.size());
        // The logged message is a Map rather than text. Its keys are EventAttribute constants, the
        // storage type, or the names given in @Column and @StaticColumn.
        Map<?, ?> map = (Map<?, ?>) c.events.get(0).getMessage();
        assertEquals("PLAYBACK", map.get(EventAttribute.EVENT_TYPE));
        assertEquals(PlaybackEvent.class.getName(), map.get(EventAttribute.CLASS_NAME));
        assertEquals(7L, map.get(EventAttribute.SERIAL_VERSION_UID));
        assertEquals("PLAYBACK_LOG", map.get(ConsumerStorageType.DB));
        assertEquals(70001L, map.get("MOVIE_ID"));
        assertEquals("tv", map.get("SOURCE"));
    }

    @Test
    public void aggregatesTimersAndCountersPerCountryAndWritesThem() {
        LoggingAspect.setCountry("CA");
        try {
            // Counts of 1 and 2 make 3 under CA. Tracer values of 40 and 60 give 2 points with a
            // mean of 50.
            Counter.increment("orders.placed");
            Counter.increment("orders.placed", 2);
            new Tracer("orders.latency", 40).logTracer();
            new Tracer("orders.latency", 60).logTracer();
        } finally {
            LoggingAspect.clearLoggingContext();
        }
        assertEquals(3, Counter.getValue("orders.placed", "CA").getValue());
        assertEquals(2, Tracer.getValue("orders.latency", "CA").getNumPoints());
        assertEquals(50, Tracer.getValue("orders.latency", "CA").getMean());

        StringWriter html = new StringWriter();
        Counter.writeToHtml(new PrintWriter(html, true), true);
        Tracer.writeToHtml(new PrintWriter(html, true), true);
        assertTrue(html.toString(), html.toString().contains("orders.placed"));
        assertTrue(html.toString(), html.toString().contains("orders.latency"));
        StringWriter json = new StringWriter();
        Tracer.writeToJson(new PrintWriter(json, true), true);
        assertTrue(json.toString(), json.toString().contains("\"orders.latency\""));
    }

    @Test
    public void realTimeTracersAreWrittenUnderOneHeadingAndOneTable() {
        new Tracer("orders.realtime", 30).logTracer();
        StringWriter html = new StringWriter();
        RealTimeTracerAggregator.getInstance().writeToHtml(new PrintWriter(html, true), true);
        String page = html.toString();
        assertTrue(page, page.contains("<h3>Real Time Tracers</h3>"));
        // A limit of -1 keeps trailing empty pieces, so the number of pieces minus one equals the
        // number of occurrences even when a tag ends the page; one "<h3>" gives two pieces.
        assertEquals(page, 1, page.split("<h3>", -1).length - 1);
        assertEquals(page, 1, page.split("<table", -1).length - 1);
        assertEquals(page, 1, page.split("</table>", -1).length - 1);
    }

    @Test
    public void countersOfANameEndingInADigitAndOfItsPrefixInAnotherCountryStayApart() {
        // US has id 1 and AN id 11: "titles.shown1" + 1 and "titles.shown" + 11 read alike
        LoggingAspect.setCountry("US");
        try {
            Counter.increment("titles.shown1");
        } finally {
            LoggingAspect.clearLoggingContext();
        }
        LoggingAspect.setCountry("AN");
        try {
            Counter.increment("titles.shown", 5);
        } finally {
            LoggingAspect.clearLoggingContext();
        }
        // Each name is read back under its own country. If the two keys had landed on one counter,
        // one of these reads would see 6.
        assertEquals(1, Counter.getValue("titles.shown1", "US").getValue());
        assertEquals(5, Counter.getValue("titles.shown", "AN").getValue());
    }

    @Test
    public void logLinesBecomeLogEntryEvents() {
        Captured entries = capture(LogEntry.class.getName());
        Logger app = Logger.getLogger("app.lines");
        app.setAdditivity(false);
        CustomEventsMessageAppender appender = new CustomEventsMessageAppender();
        // A "%m" layout makes the message prefix just the logged text.
        appender.setLayout(new PatternLayout("%m"));
        app.addAppender(appender);
        app.error("disk full");
        // Only the error line is expected to become a LogEntry event; this info line with an
        // Integer message adds none, so the count stays 1.
        app.info(Integer.valueOf(3));
        assertEquals(1, entries.events.size());
        Map<?, ?> map = (Map<?, ?>) entries.events.get(0).getMessage();
        // The error line is mapped to the NF_ERRORS event type, with its text as MESSAGE_PREFIX
        // and the log4j logger name as LOGGING_CLASS.
        assertEquals("NF_ERRORS", map.get(EventAttribute.EVENT_TYPE));
        assertEquals("disk full", map.get("MESSAGE_PREFIX"));
        assertEquals("app.lines", map.get("LOGGING_CLASS"));
    }
}
