/*
 * Formats millisecond timestamps and Dates with one shared SimpleDateFormat pattern,
 * month/day/year-hour:minute:second.
 */
package com.netflix.sysutil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * util class to do simple date formatting
 *
 */
public class DateFormatter
{
    private static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy-HH:mm:ss";

    /**
     * SimpleDateFormat is not thread-safe, so both format methods are synchronized on the class
     * while they use this shared instance.
     */
    private static SimpleDateFormat __format = new SimpleDateFormat(DEFAULT_DATE_FORMAT);

    private DateFormatter () { };

    public static synchronized String format(long t)
    {
        return __format.format(new Date(t)).toString();
    }

    public static synchronized String format(Date d)
    {
        if (d == null) throw new IllegalArgumentException();
        return __format.format(d).toString();
    }
}
