/*
 * Drives the legacy Tracer and LogManager of this package alongside the com.netflix.logging
 * Tracer, Counter and LogManager. The first test registers an NFLogger and adds a capturing
 * appender to the log4j root logger. It checks that tracers, counts and error messages from
 * ArrayListUtils, DateUtils and direct calls reach the com.netflix.logging statistics and the log,
 * then restores the previous logger. Two tests check start-time windows by day, hour and minute
 * for both tracer kinds. The last checks what a thread prints when it turns sequence tracing off
 * after logging a tracer.
 */
package netflix.util.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.netflix.logging.INFLogger;
import com.netflix.logging.Counter;
import com.netflix.logging.NFLogger;
import com.netflix.logging.aspects.LoggingAspect;
import com.netflix.sysutil.DateUtils;
import com.netflix.util.ArrayListUtils;

/**
 * The legacy performance API as its callers use it, with the platform logger registered (as the
 * platform's start does).
 */
public class PerformanceApiTest {

    @Test
    public void tracersCountsAndMessagesReachTheLogger() throws Exception {
        final java.util.List<String> lines = new java.util.concurrent.CopyOnWriteArrayList<String>();
        AppenderSkeleton capture = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                // Each line is the level followed by the rendered message, such as "ERROR Failed:
                // getSafeDateFromDateStr(no date)", the exact form the last assertion looks for.
                lines.add(event.getLevel() + " " + event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        // The current com.netflix.logging manager is saved so the finally block can put it back,
        // with a separate path for when none was set.
        INFLogger previous = com.netflix.logging.LogManager.getLogManager();
        LogManager.registerLogger(new NFLogger(new Properties()));
        Logger.getRootLogger().addAppender(capture);
        // The statistics lookups below pass "US" as their second key, matching the country set
        // here.
        LoggingAspect.setCountry("US");
        try {
            // ArrayListUtils.sort times the sort with a legacy Tracer.
            ArrayList<Integer> list = new ArrayList<Integer>(Arrays.asList(3, 1, 2));
            ArrayListUtils.sort(list);
            assertEquals(Arrays.asList(1, 2, 3), list);
            assertEquals(1, com.netflix.logging.Tracer.getValue("ArrayListUtils.sort(ArrayList)", "US").getNumPoints());

            Tracer t = Tracer.startNewTracer("legacy.op");
            Thread.sleep(20);
            // Both the elapsed milliseconds returned on stop and the total recorded under the same
            // name in the com.netflix.logging statistics must be at least the 20 ms slept.
            assertTrue(t.stopAndLogTracer() >= 20);
            assertTrue(com.netflix.logging.Tracer.getValue("legacy.op", "US").getTotal() >= 20);

            // DateUtils counts each failed parse through LogManager.incrementCount, and the safe
            // variant logs an error message through LogManager.logMessage.
            try {
                // "no date" cannot be parsed with the MM/dd/yyyy pattern, so this throws
                // IllegalArgumentException and counts the failure under a name built from the call
                // and its input.
                DateUtils.getDateFromDateStr("no date", new SimpleDateFormat("MM/dd/yyyy"));
                fail("not a date");
            } catch (IllegalArgumentException expected) {
            }
            assertEquals(1, Counter.getValue("getDateFromDateStr(no date)").getValue());
            // incrementCount returns the new total: 1 from the failed parse plus 2 gives 3.
            assertEquals(3, LogManager.incrementCount("getDateFromDateStr(no date)", 2));
            // The safe variant returns null instead of throwing and logs the error line the
            // appender captures.
            assertNull(DateUtils.getSafeDateFromDateStr("no date", "MM/dd/yyyy"));
            assertTrue(lines.toString(), lines.contains("ERROR Failed: getSafeDateFromDateStr(no date)"));
        } finally {
            // These steps run even when an assertion fails, so later tests see logging set up as
            // before.
            Logger.getRootLogger().removeAppender(capture);
            LoggingAspect.clearLoggingContext();
            if (previous == null) {
                // stop() leaves a fresh default logger as current; registering it makes it the
                // adapter again.
                com.netflix.logging.LogManager.stop();
                previous = com.netflix.logging.LogManager.getLogManager();
            }
            com.netflix.logging.LogManager.registerLogger(previous);
        }
    }

    @Test
    public void dateWindowOfAnAfternoonTracerStartsAtHourZero() {
        // The start is yesterday at 15 o'clock, with the minutes and seconds of now. The legacy
        // tracer is given the milliseconds elapsed since then, and the com.netflix.logging one
        // gets the start and the current time.
        Calendar afternoon = Calendar.getInstance();
        afternoon.add(Calendar.DATE, -1);
        afternoon.set(Calendar.HOUR_OF_DAY, 15);
        Tracer legacy = new Tracer("afternoon", System.currentTimeMillis() - afternoon.getTimeInMillis());
        Calendar window = Calendar.getInstance();
        window.setTimeInMillis(legacy.getStartTimeWindow(Calendar.DATE));
        // A day window begins at midnight of the start's date, so 15:xx yesterday maps to 00:00
        // yesterday.
        assertEquals(0, window.get(Calendar.HOUR_OF_DAY));
        assertEquals(afternoon.get(Calendar.DATE), window.get(Calendar.DATE));
        com.netflix.logging.Tracer tracer = new com.netflix.logging.Tracer("afternoon", afternoon.getTimeInMillis(), System.currentTimeMillis());
        window.setTimeInMillis(tracer.getStartTimeWindow(Calendar.DATE));
        assertEquals(0, window.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void windowsOfTracersStartedInTheSameDayHourAndMinuteAreEqual() {
        Calendar early = Calendar.getInstance();
        // The starts, 10:42:05.100 and 10:42:37.500 on 4 March 2020, are 32.4 s apart in one day,
        // hour and minute, so each window size must give both the same window start.
        early.set(2020, Calendar.MARCH, 4, 10, 42, 5);
        early.set(Calendar.MILLISECOND, 100);
        Calendar late = Calendar.getInstance();
        late.set(2020, Calendar.MARCH, 4, 10, 42, 37);
        late.set(Calendar.MILLISECOND, 500);
        for (int window : new int[] { Calendar.DATE, Calendar.HOUR, Calendar.MINUTE }) {
            assertEquals(new com.netflix.logging.Tracer("w", early.getTimeInMillis(), 0).getStartTimeWindow(window),
                    new com.netflix.logging.Tracer("w", late.getTimeInMillis(), 0).getStartTimeWindow(window));
            assertEquals(new Tracer("w", System.currentTimeMillis() - early.getTimeInMillis()).getStartTimeWindow(window),
                    new Tracer("w", System.currentTimeMillis() - late.getTimeInMillis()).getStartTimeWindow(window));
        }
    }

    @Test
    public void aThreadCanTurnSequenceTracingOffAfterItsFirstTracer() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Sequence tracing is turned on for this thread under the given tag and a first tracer
            // is logged. What that prints is then discarded, so the check sees only what turning
            // sequencing off prints.
            LogManager.setLogTracerSeqThread(true, "TGT-seq");
            LogManager.logTracer(new com.netflix.logging.Tracer("seq.first", 5));
            printed.reset();
            LogManager.setLogTracerSeqThread(false, null);
            assertTrue(printed.toString(), printed.toString().contains(">>>>END TRACE<<<<"));
        } finally {
            System.setOut(out);
        }
    }
}
