/*
 * Shifts instants so that a Date's fields read as wall-clock time in another zone, mainly between
 * the machine default and America/Los_Angeles. Each Date conversion passes through
 * convertTimeZone, which adds the gap between the two zones' offsets at that instant.
 * convertTimestamp instead compares calendar offsets.
 */
package com.netflix.apputils;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Converts any dates to the time that NetFlix works in.
 */
public class NetflixDateFactory {

    /**
     * Captured once at class load, so later changes to the JVM default zone are not seen.
     */
    protected final static TimeZone MACHINE_ZONE =  TimeZone.getDefault();
    protected final static TimeZone PST_ZONE =
            TimeZone.getTimeZone("America/Los_Angeles");

    public static Date getCurrentNetflixDate()
    {
        return toNetflixDate(System.currentTimeMillis());
    }


    @Deprecated
    public static Date toNetflixDate(Date webServerBuiltDate) {
       return toNetflixDate(webServerBuiltDate.getTime());
    }

    public static Date toNetflixDate(long timeMillis)  {
        return new Date(convertTimeZone(timeMillis, getMachineZone(), getPSTZone()));
    }

    public static Date toMachineDate(Date dbBuiltDate) {
        return new Date(convertTimeZone(dbBuiltDate.getTime(), getPSTZone(), getMachineZone()));
    }

    public static Date getLocalizedDateForTimeZone(TimeZone desiredTimeZone) {
          return new Date(convertTimeZone(new Date().getTime(), getMachineZone(), desiredTimeZone));
      }

    /**
     * Adds the desired calendar's zone-plus-daylight offset minus the default calendar's current
     * one: with a default of UTC-8 and a desired offset of 0, eight hours are added. A null
     * calendar leaves the input as is.
     */
    public static Timestamp convertTimestamp(Timestamp data, Calendar desiredCalendar) {
        if (data == null) {
            return null;
        }

        if (desiredCalendar != null) {
            Calendar defaultCalendar = Calendar.getInstance();
            int defaultOffset = defaultCalendar.get(Calendar.ZONE_OFFSET) + defaultCalendar.get(Calendar.DST_OFFSET);
            int desiredOffset = desiredCalendar.get(Calendar.ZONE_OFFSET) + desiredCalendar.get(Calendar.DST_OFFSET);
            data = new Timestamp(data.getTime() + (desiredOffset - defaultOffset));
        }
        return data;
    }

    /**
     * Both offsets are read at the same instant, so daylight saving counts: converting from UTC to
     * Los Angeles in July shifts by -7 hours.
     */
    private static long convertTimeZone(long millis, TimeZone fromZone, TimeZone toZone) {

        int fromOffsetAccountingForDaylightSavings = fromZone.getOffset(millis);
        int toOffsetAccountingForDaylightSavings = toZone.getOffset(millis);
        int offset =  toOffsetAccountingForDaylightSavings - fromOffsetAccountingForDaylightSavings;
        return millis + offset;
    }

    private static TimeZone getPSTZone() {
        return (TimeZone)PST_ZONE.clone();
    }

    private static TimeZone getMachineZone() {
        return (TimeZone)MACHINE_ZONE.clone();
    }
}
