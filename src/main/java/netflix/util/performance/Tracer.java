package netflix.util.performance;

import com.netflix.logging.ILog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * Legacy tracer kept for backward compatibility; logging goes through
 * com.netflix.logging.Tracer.
 */
public class Tracer {
    /**
     * Receives the threshold reports, not the tracer output.
     */
    private static final ILog LOGGER = com.netflix.logging.LogManager.getLogger(Tracer.class);

    /**
     * Nesting level of tracers per thread name while tracking is enabled.
     */
    protected static final Map mTracerTrkr = Collections.synchronizedMap(new Hashtable());
    /**
     * When on, tracers on tracked threads build an indented "[level] name" label that getName
     * returns.
     */
    private static boolean bTracerTrkrOn = false;

    private long mStartTime;
    private long mEndTime;
    private String mName;
    /**
     * Created only if tracking was on when this tracer was constructed.
     */
    private StringBuffer mNameTrkr;

    /**
     * Create a new Tracer with a name @param theName The Name of the tracer
     */
    @Deprecated
    public Tracer(String theName) {
        mName = theName;
        if (bTracerTrkrOn)
            mNameTrkr = new StringBuffer();
    }
    // ----------------------------------------------------------

    /**
     * Create a new Tracer
     */
    @Deprecated
    public Tracer() {
        this("");
    }

    /**
     * Create a new Tracer with a name @param theName The name of the tracer
     * backdated by theDuration
     */
    @Deprecated
    public Tracer(String theName, long theDuration) {
        this(theName);
        mEndTime = System.currentTimeMillis();
        // duration() already equals theDuration, e.g. 250 gives 250 before any stop.
        mStartTime = mEndTime - theDuration;
    }
    // ----------------------------------------------------------

    /**
     * Helper method to create a new tracer with a name and start it. @param
     * theName The Name of the tracer
     */
    @Deprecated
    public static Tracer startNewTracer(String theName) {
        Tracer myTracer;

        myTracer = new Tracer(theName);
        myTracer.startTracer();
        return myTracer;
    }
    // ----------------------------------------------------------

    /**
     * Start the tracer at a current clock tick.
     */
    @Deprecated
    public void startTracer() {
        mStartTime = System.currentTimeMillis();
        if (bTracerTrkrOn)
        { String thName = Thread.currentThread().getName();
            Integer thIVal = (Integer) mTracerTrkr.get(thName);
            // Only threads already in the map are tracked; enableTracerTracking adds only the
            // calling thread.
            if (thIVal != null) {
                int thiVal = thIVal.intValue();
                // The indent is written before the level increments: with a count of 0 the label
                // becomes " [1] name".
                setTrkrIndent(thiVal); // Indent for no of Tracer Lvl
                thiVal++;
                mTracerTrkr.put(thName, new Integer(thiVal));
                if (mNameTrkr != null) // null if tracking was enabled after
                                       // this tracer was created
                {
                    mNameTrkr.append("[");
                    mNameTrkr.append(thiVal);
                    mNameTrkr.append("] ");
                    mNameTrkr.append(mName); // if setName set later will
                                             // override this
                }
            }
        }
    }
    // ----------------------------------------------------------

    /**
     * Start the tracer back dated by a certain number of milliseconds. @param
     * theTimeSoFar The number of milliseconds to back date.
     */
    @Deprecated
    public void startTracer(long theTimeSoFar) {
        // The nesting count is not touched here, but stopTracer still decrements it.
        mStartTime = System.currentTimeMillis() - theTimeSoFar;
    }
    // ----------------------------------------------------------

    /**
     * Stop the tracer at a current clock tick and return value @return The
     * number of elapsed millis from the start.
     */
    @Deprecated
    public long stopTracer() {
        mEndTime = System.currentTimeMillis();
        if (bTracerTrkrOn)
        { String thName = Thread.currentThread().getName();
            Integer thIVal = (Integer) mTracerTrkr.get(thName);
            if (thIVal != null) {
                int thiVal = thIVal.intValue();
                // Clamped so unmatched stops leave the count at 0, never negative.
                if (--thiVal < 0)
                    thiVal = 0;
                mTracerTrkr.put(thName, new Integer(thiVal));
            }
        }
        return duration();
    }
    // ----------------------------------------------------------

    /**
     * Logs the tracer.
     */
    @Deprecated
    public void logTracer() {
        // Passes the plain name, not the tracking label.
        new com.netflix.logging.Tracer(this.mName, this.mStartTime, this.mEndTime).logTracer();
    }
    // ----------------------------------------------------------

    /**
     * Stop the tracer at a current clock tick, log and return value @return The
     * number of elapsed millis from the start.
     */
    @Deprecated
    public long stopAndLogTracer() {
        // Stops first so the logged end time is set.
        long ret = stopTracer();
        logTracer();
        return ret;
    }
    // ----------------------------------------------------------

    /**
     * Log a tracer if the time exceeds the threshold @param theThreshold The
     * time threshold. @param theMessage The message to issue.
     */
    @Deprecated
    public void logTracer(long theThreshold, String theMessage) {
        // The tracer is always logged; the threshold only controls the extra report. A duration
        // equal to the threshold gives no report.
        logTracer();
        if (duration() > theThreshold) {
            StringWriter sw = new StringWriter();
            PrintWriter writer = new PrintWriter(sw);

            writer.println("****************************************");
            writer.println((new Date()).toString());
            writer.println("Time limit exceeded");

            // mark the tracer
            writer.print("Tracer name: ");
            writer.println(this.getName());
            writer.print("Duration: ");
            writer.println(this.duration());

            // write the message, if any
            if (theMessage != null)
                writer.println(theMessage);

            // get a stack trace
            Throwable t = new Throwable("Stack Trace:");
            // Records the stack from here, so the report shows the calling chain.
            t.fillInStackTrace();
            t.printStackTrace(writer);

            // end
            writer.println("--------------------");
            writer.close();

            // sent to the class logger, not the tracer log
            LOGGER.info(sw.toString());
        }
    }
    // ----------------------------------------------------------

    /**
     * Log a tracer if the time exceeds a threshold. @param theThreshold The
     * time threshold.
     */
    @Deprecated
    public void logTracer(long theThreshold) {
        logTracer(theThreshold, null);
    }
    // ----------------------------------------------------------

    /**
     * Get the duration between. @return The number of millis.
     */
    @Deprecated
    public long duration() {
        // End time stays 0 until stopTracer or the backdating constructor sets it.
        return mEndTime - mStartTime;
    }
    // ----------------------------------------------------------

    /**
     * Get the name of the tracer. @return The tracer name.
     */
    @Deprecated
    public String getName() {
        // The label is used only on threads in the map; other threads get the plain name.
        if ((bTracerTrkrOn) &&
                (mTracerTrkr.containsKey(Thread.currentThread().getName())))
            return (mNameTrkr == null ? "(null)" : mNameTrkr.toString());
        else
            return mName;
    }
    // ----------------------------------------------------------

    /**
     * Set the name of the tracer. @param theName The tracer name.
     */
    @Deprecated
    public void setName(String theName) {
        mName = theName;
        if (bTracerTrkrOn)
        { Integer thIVal = (Integer) mTracerTrkr.get(Thread.currentThread().getName());
            if (thIVal == null)
                mNameTrkr = new StringBuffer("Tracer Warning: setName without startTracer: " + mName);
            else {
                if (mNameTrkr != null)
                    mNameTrkr.setLength(0);
                // The label uses the thread's current count; after startTracer, with no nested
                // tracers, this is the number startTracer wrote.
                int thiVal = thIVal.intValue();
                setTrkrIndent(thiVal); // Indent for no of Tracer Lvl
                if (mNameTrkr != null) {
                    mNameTrkr.append("[");
                    mNameTrkr.append(thiVal);
                    mNameTrkr.append("] ");
                    mNameTrkr.append(mName);
                }
            }
        }
    }
    // ----------------------------------------------------------

    /**
     * Get the start time @return The millis since Jan 1, 1970 of this start.
     */
    @Deprecated
    public long getStartTime() {
        return mStartTime;
    }
    // ----------------------------------------------------------

    /**
     * Get the start time with one calendar field cleared, chosen by
     * theWindowType. @return The adjusted start time in millis.
     */
    @Deprecated
    public long getStartTimeWindow(int theWindowType) {
        Calendar theCalendar;

        theCalendar = Calendar.getInstance();
        theCalendar.setTimeInMillis(mStartTime);

        // Cases fall through, clearing every field below the window unit: MINUTE zeroes seconds
        // and milliseconds. Other values return the start time unchanged.
        switch (theWindowType) {
            case Calendar.DATE: // 5
                theCalendar.set(Calendar.HOUR_OF_DAY, 0);
            case Calendar.HOUR: // 10
                theCalendar.set(Calendar.MINUTE, 0);
            case Calendar.MINUTE: // 12
                theCalendar.set(Calendar.SECOND, 0);
            case Calendar.SECOND: // 13
                theCalendar.set(Calendar.MILLISECOND, 0);
                break;
            default:
                break;
        } // switch
        return (theCalendar.getTimeInMillis());
    }
    // ----------------------------------------------------------

    /*
     * Tracer nesting levels are kept per thread name; tracking can only be
     * enabled while no thread is tracked yet.
     */
    public static void enableTracerTracking() {
        if (bTracerTrkrOn)
            return;

        // Enabling works only while no thread is tracked; the caller starts at level 0. Otherwise
        // nothing changes.
        if (mTracerTrkr.size() == 0) {
            mTracerTrkr.put(Thread.currentThread().getName(), new Integer(0));
            synchronized (mTracerTrkr) {
                bTracerTrkrOn = true;
            }
        }
    }
    // -------------------------------------------------------------

    public static void disableTracerTracking() {
        // Only a tracked thread can disable; clearing drops every thread's level.
        if ((!bTracerTrkrOn) || (!mTracerTrkr.containsKey(Thread.currentThread().getName())))
            return;

        synchronized (mTracerTrkr) {
            bTracerTrkrOn = false;
        }
        mTracerTrkr.clear(); // Clean Hash Table.
    }
    // -------------------------------------------------------------

    private void setTrkrIndent(int iVal) {
        // Tracers created while tracking was off have no label to indent.
        if (mNameTrkr == null)
            return;

        // Inclusive bound gives iVal + 1 spaces, e.g. level 0 gives one space.
        for (int ix = 0; ix <= iVal; ix++)
            mNameTrkr.append(" ");
    }
}
