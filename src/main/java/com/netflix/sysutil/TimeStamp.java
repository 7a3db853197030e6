package com.netflix.sysutil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A namespace class to generate a timestamp.
 */
public class TimeStamp {

    /**
     * The format to use if none is set
     */
    private static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy-HH:mm:ss";

    /**
     * Shared static state. One SimpleDateFormat and one Date are reused by every call.
     */
    private static boolean c_isInitialised = false;
    private static SimpleDateFormat c_DateGen = null;
    private static Date c_DateNow = null;
    private static String c_DateFormat = DEFAULT_DATE_FORMAT;

    private TimeStamp() {
    }

    /**
     * Get a new timestamp
     *
     * @return the date and time as a string, e.g. 12/31/2003-19:20:35
     */
    public static synchronized String getTimeStamp() {
        if (!c_isInitialised) {
            initialise();
        }
        // The same Date object is reset to now on each call rather than allocated anew.
        c_DateNow.setTime(System.currentTimeMillis());
        return c_DateGen.format(c_DateNow);
    }

    /**
     * Set the format of the date to use
     *
     * @param timeFormat
     *            SimpleDataFormat format for the timestamp
     */
    public static synchronized void setTimeFormat(String timeFormat) {
        // The stored format is also what initialise reads. If this is called before the first
        // timestamp, the chosen format still holds.
        c_DateFormat = timeFormat;
        c_DateGen = new SimpleDateFormat(timeFormat);
    }

    /**
     * Initialise the class
     */
    private static void initialise() {
        c_DateGen = new SimpleDateFormat(c_DateFormat);
        c_DateNow = new Date();
        c_isInitialised = true;
    }
}
