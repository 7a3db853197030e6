package netflix.util.performance;

import com.netflix.logging.Counter;
import com.netflix.logging.INFLogger;
import com.netflix.logging.NFLogger;
import com.netflix.logging.LogManager.Level;
import com.netflix.logging.aggregator.TracerAggregator;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Backward compatible operations delegating to com.netflix.logging.LogManager.
 * It can also print per-thread tracer sequences to standard output.
 */
public abstract class LogManager {
    /**
     * Severity codes for the deprecated log methods; IGNORE suppresses logging and convertLevel
     * maps the rest.
     */
    public static int kMESSAGE_IGNORE = -1;
    public static int kMESSAGE_INFORMATIONAL = 0;
    public static int kMESSAGE_WARNING = 10;
    public static int kMESSAGE_ERROR = 20;
    public static int kMESSAGE_FATAL = 40;
    private static INFLogger msLogManager;

    protected static Map mCountTable = Collections.synchronizedMap(new TreeMap());
    /**
     * Maps a thread name to its trace value: the tag given when tracing was turned on, or
     * "startTime|customerId" once a tracer has been logged.
     */
    protected static final Map mLogTracerSeq = Collections.synchronizedMap(new Hashtable());
    /**
     * When true, tracers are printed per thread instead of being aggregated.
     */
    private static volatile boolean logTracerSeqState = false;
    /**
     * Name of the thread whose "TGT" tag turned sequence tracing on; its first tracer replaces
     * the tag in mLogTracerSeq.
     */
    private static String tgtThName = null;

    /**
     * Customer ID placeholder used until setLogTracerSeqCID supplies one.
     */
    private static final String NO_CUST_ID = "000000000";

    /** Register a new LogManager. */
    public static void registerLogger(INFLogger manager) {
        // Stores what the delegate registration returns; getLogManager hands out that value.
        msLogManager = com.netflix.logging.LogManager.registerLogger(manager);
    }

    /** Get the current LogManager. */
    public static INFLogger getLogManager() {
        return msLogManager;
    }

    @Deprecated
    public static int incrementCount(String theLogger) {
        return Counter.increment(theLogger, 1);
    }

    @Deprecated
    public static int incrementCount(String theLogger, int theIncrement) {
        return Counter.increment(theLogger, theIncrement);
    }

    /**
     * Log a performance tracer to the appender getting performance data.
     *
     * @param theTracer
     *            The tracer to log.
     */
    public static void logTracer(com.netflix.logging.Tracer theTracer) {
        // While sequence tracing is on, tracers from threads with no entry are neither printed nor
        // aggregated.
        if (logTracerSeqState) {
            String thName = Thread.currentThread().getName();
            String thVal = (String) mLogTracerSeq.get(thName);
            if (thVal != null) { // Tracer Seq for this thread has been set ON
                // A value without '|' (the tag, or empty) is replaced on the thread's first
                // tracer. A start time of 1000 gives "1000|000000000", and a START TRACE line is
                // printed.
                if (thVal.length() == 0 || thVal.indexOf('|') == -1) {
                    thVal = theTracer.getStartTime() + "|" + NO_CUST_ID;
                    mLogTracerSeq.put(thName, thVal); // Reset
                    System.out.println("STLM1|" + thName + "|" + thVal + "|>>>>START TRACE<<<<|" + "0" + "|");
                }
                // Line format: STLM1|thread|startTime|customerId|tracerName|duration|.
                System.out.println("STLM1|" + thName + "|" + thVal + "|" + theTracer.getName() + "|" + theTracer.duration() + "|");
            }
        } else {
            TracerAggregator.getInstance().aggregate(theTracer);
        }
    } // logTracer()

    @Deprecated
    public static boolean traceAsBackground() {
        return true;
    }

    /**
     * Log a message to the appender getting performance data.
     *
     * @param theMesage
     *            The message to log.
     */
    @Deprecated
    public static void logMessage(String theMesage, int theSeverity) {
        // Returns before any logger is looked up.
        if (theSeverity == kMESSAGE_IGNORE)
            return;
        ((NFLogger) com.netflix.logging.LogManager.getLogManager()).log("", theMesage, convertLevel(theSeverity));
    }

    /**
     * Log a throwable to the appender getting performance data.
     *
     * @param theThrowable
     *            The throwable to log.
     */
    @Deprecated
    public static void logThrowable(Throwable theThrowable, int theSeverity) {
        if (theSeverity == kMESSAGE_IGNORE)
            return;
        ((NFLogger) com.netflix.logging.LogManager.getLogManager()).log("", theThrowable, convertLevel(theSeverity));
    }

    /**
     * Log a throwable at error level to the appender getting performance data.
     *
     * @param theThrowable
     *            The throwable to log.
     */
    @Deprecated
    public static void logThrowable(Throwable theThrowable) {
        ((NFLogger) com.netflix.logging.LogManager.getLogManager()).log("", theThrowable, Level.ERROR);
    }

    /** Global LogTracerSeq switch; has no effect. */
    public static void setLogTracerSeqGlobal(boolean pLogTracerSeqState) {
    } // setLogTracerSeqGlobal()

    /**
     * Set per Thread LogTracerSeq on/off and set thTag as tag for newly set
     * thread
     */
    public static void setLogTracerSeqThread(boolean pLogTracerSeqState, String thTag) {
        // State is keyed by thread name, so threads sharing a name share an entry.
        String thName = Thread.currentThread().getName();
        String thVal = null;
        // While the switch is on, ON requests are ignored. OFF works only for the thread that
        // turned it on with a tag starting with "TGT", also after its first tracer.
        if (logTracerSeqState) // if global ON
        { if (!pLogTracerSeqState) // turn off only for a "TGT" tagged thread
            { thVal = (String) mLogTracerSeq.get(thName);
                if ((thVal != null) && (thName.equals(tgtThName)))
                { // clear hash
                // Prints END TRACE for this thread, then drops every thread's entry.
                setLogTracerSeqOff(thName, thVal);
                synchronized (mLogTracerSeq) {
                    logTracerSeqState = false;
                }
                mLogTracerSeq.clear(); // Remove all old entries & start clean
                }
            }
        } else // global OFF
        { if (pLogTracerSeqState) // ON
            { thVal = (String) mLogTracerSeq.get(thName);
                // Turning on needs a thread with no entry and a non-null tag; the tag becomes the
                // thread's value.
                if (thVal == null) // Set new Logger ON
                { if (thTag != null) // Valid Tag
                    { thVal = thTag;
                        tgtThName = thTag.startsWith("TGT") ? thName : null;
                        synchronized (mLogTracerSeq) {
                            logTracerSeqState = true;
                        }
                        setLogTracerSeqOn(thName, thVal);
                    }
                }
            }
        }
    } // setLogTracerSeqThread()

    private static void setLogTracerSeqOn(String thName, String thVal)
    // pre : mLogTracerSeq.get(thName) = null
    {
        // setLogTracerSeqOff prints an END TRACE line before START TRACE(R), even for a thread
        // with no entry.
        if (thVal != null) {
            setLogTracerSeqOff(thName, thVal);
            System.out.println("STLM1|" + thName + "|" + thVal + "|>>>>START TRACE(R)<<<<|" + "0" + "|");
        } else
            thVal = "";
        mLogTracerSeq.put(thName, thVal);
    } // setlogTracerSeqOn()

    private static void setLogTracerSeqOff(String thName, String thVal)
    // pre : mLogTracerSeq.get(thName) = thVal
    {
        if (thVal != null) {
            System.out.println("STLM1|" + thName + "|" + thVal + "|>>>>END TRACE<<<<|" + "0" + "|");
            mLogTracerSeq.remove(thName);
        }
    } // setlogTracerSeqOff()

    /**
     * Set per Thread Customer ID for newly set entry
     */
    public static void setLogTracerSeqCID(int customerID) {
        // Has no effect while sequence tracing is off.
        if (logTracerSeqState) // Global ON
        { String thName = Thread.currentThread().getName();
            String thVal = (String) mLogTracerSeq.get(thName);
            if (thVal == null) {
                // A thread without an entry gets one here, so its tracers are printed from now on.
                thVal = "newthread" + "|" + NO_CUST_ID; // Set new thread entry
                mLogTracerSeq.put(thName, thVal);
            }

            if ((thVal != null) && (thVal.length() > 0) && (thVal.indexOf('|') != -1)) { // Replace
                                                                                         // the
                                                                                         // customer
                                                                                         // ID
                thVal = thVal.substring(0, thVal.indexOf('|') + 1) + Integer.toString(customerID);
                mLogTracerSeq.put(thName, thVal);
            }
        }
    } // setLogTracerSeqCID()

    /**
     * Helper function: This converts ints into levels.
     */
    private static Level convertLevel(int theLevel) {
        // Unknown codes fall back to INFO, e.g. 30 gives INFO.
        if (theLevel == kMESSAGE_INFORMATIONAL)
            return Level.INFO;
        else if (theLevel == kMESSAGE_WARNING)
            return Level.WARN;
        else if (theLevel == kMESSAGE_ERROR)
            return Level.ERROR;
        else if (theLevel == kMESSAGE_FATAL)
            return Level.FATAL;

        return Level.INFO;
    }
}
