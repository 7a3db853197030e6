package com.netflix.logging;

import com.netflix.config.FastProperty;
import com.netflix.logging.aggregator.IAggregatorStatusWriter;
import com.netflix.logging.aggregator.ITracerAggregator;
import com.netflix.logging.dto.TracerEntry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;

/**
 * Base tracer.
 * <p>
 * A tracer is an interesting notion similar to a stopwatch, but provides several value-added services, such as
 * aggregation of data over various time windows and storage/retrieval during or after program completion.
 * <p>
 * Powerful but simple, the Tracer can be dropped into your code and helps you analyze performance almost immediately.
 * Once capture is complete at the end of your program, several customized methods are at your disposal for storing the
 * detailed and aggregate run data in memory. As well, there are lots of default services available to your program,
 * such as dumping all tracers currently considered active to an html view.
 * <p>
 * The model is very flexible and promotes the design of other time units for measurement by conscientious API
 * developers. As well, the stopwatch model is often used such as startTrace()... stopTrace(), but there are also
 * additional functions for one-line executions or code blocks as noted in the method header below.
 * 
 */

public class Tracer {

    /**
     * Created when the class loads, so it binds to whichever adapter LogManager holds at that
     * moment.
     */
    private static final ILog LOGGER = LogManager.getLogger(Tracer.class);

    protected long mEndTime;
    protected long mStartTime;

    protected String mName;

    protected static boolean hasWarned = false;

    private static boolean hasStarted = false;

    private static ITracerAggregator tracerAggregator;

    private static ITracerAggregator realtimeTracerAggregator;

    private static IAggregatorStatusWriter statusWriter;

    private static IAggregatorStatusWriter realtimeStatusWriter;

    private static FastProperty.BooleanProperty REAL_TIME_TRACER_PROPERTY;

    /**
     * Create tracer named "name".
     * 
     * @param name
     */
    public Tracer(String name) {
        mName = name;
        // Null names become "". A 300-character name keeps its first 255 characters.
        if (mName == null) {
            mName = "";
        } else if (mName.length() > 256) {
            mName = mName.substring(0, 255);
        }
    }

    /**
     * Create tracer with default name.
     * 
     */
    public Tracer() {
        this("");
    }

    /**
     * Create tracer of given duration, ending now.
     * 
     */
    public Tracer(String name, long duration) {
        this(name);
        // The base Tracer measures wall-clock milliseconds. Tracer("x", 250) ends now and starts
        // 250 ms earlier.
        mEndTime = System.currentTimeMillis();
        mStartTime = mEndTime - duration;
    }

    /**
     * Internal constructor for those who want to create an ad-hoc tracer and set start and end times, such as those
     * reading messages from an event queue.
     */
    @Deprecated
    public Tracer(String name, long startTime, long endTime) {
        this(name);
        mStartTime = startTime;
        mEndTime = endTime;
    }

    /**
     * This is the main means by which a tracer should be created if you need late-binding information to properly
     * aggregate the statistics.
     * <p>
     * For example, assume you want to capture a tracer around a users login computation. But you need to know the
     * metadata attributes for the user first. Create an empty tracer, then at any point when you know what you want to
     * classify it under, simply call {@link Tracer#startTracer()}, and then forthwith {@link Tracer#stopTracer()} to
     * complete the measurement. As well, this method can be used to achieve auto-tracing, which is a tracer being
     * created and started in one go; the tracer is only started if tracing is enabled.
     * <p>
     * As well, the returned tracer can be captured as an object and logged later when it might make more sense for you
     * to do it to aggregate properly.
     * 
     * @param name
     *            name of the tracer
     * @return an instance of the tracer.
     */
    public static Tracer startNewTracer(String name) {
        Tracer tracer = new Tracer(name);
        // When tracing has not started, the start time stays 0. A later stopTracer then returns
        // the current epoch milliseconds as the duration.
        if (isTracingEnabled(true)) {
            tracer.startTracer();
        }
        return tracer;
    }

    /**
     * Create and return a {@link NanoTracer}.
     * 
     * @param name
     * @return a started tracer
     */
    public static Tracer startNanoTracer(String name) {
        // Started whether or not tracing has started; only logging it depends on that.
        Tracer tracer = new NanoTracer(name);
        tracer.startTracer();
        return tracer;
    }

    /**
     * Create and return a {@link MicroTracer}.
     * 
     * @param name
     * @return a started tracer
     */
    public static Tracer startMicroTracer(String name) {
        Tracer tracer = new MicroTracer(name);
        tracer.startTracer();
        return tracer;
    }

    /**
     * Start the tracer, which just measures time.
     * 
     */
    public void startTracer() {
        mStartTime = System.currentTimeMillis();
    }

    /**
     * Start at a previous time value
     */
    public void startTracer(long timeSoFar) {
        // timeSoFar is in milliseconds. A value of 200 moves the start 200 ms back, so the
        // duration includes earlier work.
        mStartTime = System.currentTimeMillis() - timeSoFar;
    }

    /**
     * Stop the tracer start/stop is just like any stop watch, and will calculate the duration automatically.
     * 
     * @return duration
     */
    public long stopTracer() {
        mEndTime = System.currentTimeMillis();
        return duration();
    }

    /**
     * Log the tracer.
     * <p>
     * Hands this tracer to the aggregators, if tracing is enabled.
     */
    public void logTracer() {
        if (isTracingEnabled(true)) {
            // tracerAggregator is set only by the non-realtime start. This call requires that
            // start to have run, not just the realtime one.
            tracerAggregator.aggregate(this);
            if (realtimeTracerAggregator != null) {
                realtimeTracerAggregator.aggregate(this);
            }
        }
    }

    /**
     * Stop a tracer and log it immediately.
     * <p>
     * Stops tracer and logs results. This is a common idiom for simply running tracers, and is just a shortcut method
     * that combines the two.
     *
     * @see #stopTracer()
     */
    public long stopAndLogTracer() {
        long ret = stopTracer();
        logTracer();
        return ret;
    }

    /**
     * Helpful for code lines that run unexpectedly long in production.
     * <p>
     * Using this tracer is similar to {@link Tracer#logTracer()}, in that it will log the tracer and
     * also check the duration in a lightweight manner to determine if a stack trace is needed. To use this, startTracer
     * would be called upon entering the method or block, and stopTracer would be called in a finally block.
     * 
     * @param timeLimit
     *            The allowable limit that the process/code to complete within
     * @param msg
     *            A note describing the intent of the tracer
     * @see Tracer#stopTracer
     */
    public void logTracer(long timeLimit, String msg) {
        // The tracer is always aggregated. The report is written only when the duration from the
        // last stopTracer exceeds timeLimit, which is given in the tracer's own time unit.
        logTracer();
        if (duration() > timeLimit) {
            StringWriter s = new StringWriter();
            PrintWriter writer = new PrintWriter(s);
            writer.println("****************************************");
            writer.println(new Date().toString());
            writer.println("Expected Time limit exceeded (NOTE: This does NOT mean that the actual execution stopped)");
            writer.print("Tracer name: ");
            writer.println(getName());
            writer.print("Duration: ");
            writer.println(duration());
            if (msg != null) {
                writer.println(msg);
            }
            // The captured stack is the one that calls logTracer, normally the end of the timed
            // block.
            Throwable throwable = new Throwable("Stack Trace:");
            throwable.fillInStackTrace();
            throwable.printStackTrace(writer);
            writer.println("--------------------");
            writer.close();
            LOGGER.info(s.toString());
        }
    }

    public void logTracer(long timeLimit) {
        logTracer(timeLimit, null);
    }
    /**
     * Gives the difference between the end time and the start time of the tracer.
     */
    public long duration() {
        return mEndTime - mStartTime;
    }

    /**
     * Get the name of this tracer, which is used to place it in correct hierarchy in the tracer system.
     * 
     */
    public String getName() {
        return mName;
    }

    /**
     * Set the name of this tracer, which is used to place it in correct hierarchy in the tracer system.
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Get the time that the tracer started calculation.
     * 
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Returns a rounded, truncated version of the start time. Useful for aggregating by a time window.
     * 
     * @param truncateTo
     *            one of Calendar.DATE, Calendar.HOUR, Calendar.MINUTE, Calendar.SECOND.
     */
    public long getStartTimeWindow(int truncateTo) {
        // The calendar uses the default time zone and locale.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mStartTime);

        // Each case falls through, so every field below the named one is zeroed. With MINUTE,
        // 10:42:37.500 becomes 10:42:00.000. Any other value returns the start time unchanged.
        switch (truncateTo) {
        case Calendar.DATE:
            cal.set(Calendar.HOUR_OF_DAY, 0);
        case Calendar.HOUR:
            cal.set(Calendar.MINUTE, 0);
        case Calendar.MINUTE:
            cal.set(Calendar.SECOND, 0);
        case Calendar.SECOND:
            cal.set(Calendar.MILLISECOND, 0);
            break;
        default:
            break;
        }
        return cal.getTimeInMillis();
    }

    /**
     * Empty out the tracer database.
     * <p>
     * It may sometimes be useful to wipe out your entire database of tracing information.
     */
    public static void clear() {
        // Requires the non-realtime start to have run.
        tracerAggregator.clear();
    }

    /**
     * Only the non-realtime status writer is consulted here and in writeToJson.
     */
    public static void writeToHtml(PrintWriter out, boolean fullNames) {
        if (statusWriter != null) {
        	statusWriter.writeToHtml(out, fullNames);
        }
    }

    public static void writeToJson(PrintWriter out, boolean fullNames) {
        if (statusWriter != null) {
        	statusWriter.writeToJson(out, fullNames);
        }
    }

    public static boolean isTracingEnabled(boolean shouldWarn) {
        if (!isAvailableForUse()) {
            return false;
        }
        return true;
    }

    public static boolean isAvailableForUse() {
        return hasStarted;
    }

    /**
     * The realtime property is read once here. When it is false, nothing is installed, yet
     * hasStarted is still set to true.
     */
    static void start(ITracerAggregator aggregator, IAggregatorStatusWriter writer, boolean realtime) {
        if (realtime) {
            REAL_TIME_TRACER_PROPERTY = new FastProperty.BooleanProperty("netflix.logging.realtimetracers", true);
            if (REAL_TIME_TRACER_PROPERTY.get()) {
                realtimeStatusWriter = writer;
            	aggregator.start();
            	realtimeTracerAggregator = aggregator;
            }
        } else {
            statusWriter = writer;
        	aggregator.start();
        	tracerAggregator = aggregator;
        }

        hasStarted = true;
    }

    /**
     * The aggregator references are kept after stopping. Clearing hasStarted turns logTracer into
     * a no-op until the next start.
     */
    static void stop() {
        if (hasStarted) {
            if (tracerAggregator != null) {
                tracerAggregator.stop();
            }

            if (realtimeTracerAggregator != null) {
                realtimeTracerAggregator.stop();
            }

            hasStarted = false;
        }
    }

    /**
     * Requires the non-realtime start to have run.
     */
    public static TracerEntry getValue(String tracerName, String isoCountryCode) {
        return tracerAggregator.getValue(tracerName, isoCountryCode);
    }
}
