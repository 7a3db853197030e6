/*
 * Works out the time between two dates in plain millisecond arithmetic. diff gives the absolute
 * gap, and diffCanonical turns that gap into text with years, weeks, days, hours, minutes and
 * seconds. diffCanonical takes the largest unit first and passes only the remainder on to the next
 * smaller unit. main prints sample gaps, both forward and reversed, counted from the current time.
 */
package com.netflix.sysutil;

import java.util.Date;

/**
 * Low-level date arithmetic helpers that work in plain milliseconds.
 */
public class DateArithmetic
{
    private static final long SEC_MILLIS = 1000L;
    private static final long MIN_MILLIS = SEC_MILLIS * 60;
    private static final long HOUR_MILLIS = MIN_MILLIS * 60;
    private static final long DAY_MILLIS = HOUR_MILLIS * 24;
    /**
     * A year is always 365 days, so a span that includes a leap day shows one extra day and no
     * calendar is consulted.
     */
    private static final long YEAR_MILLIS = DAY_MILLIS * 365;
    private static final long WEEK_MILLIS = DAY_MILLIS * 7;

    /**
     * Simple diff of two dates in millis
     * @param one
     * @param two
     * @return the dif in millis
     */
    public static final long diff(Date one, Date two)
    {
        long delta = 0L;

        // Taking the later date minus the earlier makes the result the same for either argument
        // order, and equal dates give 0.
        if (one.after(two)) delta = one.getTime() - two.getTime();
        else delta =  two.getTime() - one.getTime();

        return delta;
    }

    /**
     *
     * @param one
     * @param two
     * @return the canonical diff in years, weeks, days, hours, min and secs
     */
    public static final String diffCanonical(Date one, Date two)
    {
        long delta = diff(one, two);

        StringBuffer sb = new StringBuffer();

        // Each unit divides the remaining gap and then keeps only the remainder, e.g. 694861500 ms
        // gives 0 years, 1 week, 1 day, 1 hr, 1 min, 1.5 sec.
        final long years = delta/YEAR_MILLIS;
        sb.append("" + years + " year" + (years == 1 ? ", " : "s, "));
        delta %= YEAR_MILLIS;

        final long weeks = delta/WEEK_MILLIS;
        sb.append("" + weeks + " week" + (weeks == 1 ? ", " : "s, "));
        delta %= WEEK_MILLIS;

        final long days = delta/DAY_MILLIS;
        sb.append("" + days + " day" + (days == 1 ? ", " : "s, "));
        delta %= DAY_MILLIS;

        final long hours = delta/HOUR_MILLIS;
        sb.append("" + hours + " hr" + (hours == 1 ? ", " : "s, "));
        delta %= HOUR_MILLIS;

        final long minutes = delta/MIN_MILLIS;
        sb.append("" + minutes + " min" + (minutes == 1 ? ", " : "s, "));
        delta %= MIN_MILLIS;

        // The last remainder is under 60000 ms and prints as fractional seconds, so 1500 ms shows
        // as 1.5.
        final double secs = delta/1000.0;
        sb.append("" + secs + " sec");

        return sb.toString();
    }


    public static void main(String args[])
    {
        long todayMillis = System.currentTimeMillis();

        Date today = new Date(todayMillis);

        Date lastYear = new Date(todayMillis - YEAR_MILLIS);

        Date tenYearsBack = new Date(todayMillis - YEAR_MILLIS * 10);

        Date lastWeek = new Date(todayMillis - WEEK_MILLIS);

        Date yesterday = new Date(todayMillis - DAY_MILLIS);

        Date lastHour = new Date(todayMillis - HOUR_MILLIS);

        Date lastMin = new Date(todayMillis - MIN_MILLIS);

        // This is 66 seconds back, which should print as 1 min, 6.0 sec.
        Date fewSecs = new Date(todayMillis - (MIN_MILLIS + 6000));

        // This date is 6 minutes ahead, so the later date comes first and the result is still
        // positive.
        Date negTime = new Date(todayMillis + (HOUR_MILLIS/10));

        System.out.println("Today diff:           " + diffCanonical(today, today));
        System.out.println("last year diff:       " + diffCanonical(today, lastYear));  // work when arg1 > arg2
        System.out.println("last year (rev) diff: " + diffCanonical(lastYear, today)); // works when arg2 > arg1
        System.out.println("ten year diff:        " + diffCanonical(tenYearsBack, today));
        System.out.println("last week diff:       " + diffCanonical(today, lastWeek));
        System.out.println("last week (rev) diff: " + diffCanonical(lastWeek, today));
        System.out.println("yesterday diff:       " + diffCanonical(today, yesterday));
        System.out.println("yesterday (rev) diff: " + diffCanonical(yesterday, today));
        System.out.println("last hour diff:       " + diffCanonical(lastHour, today));
        System.out.println("last min diff:        " + diffCanonical(today, lastMin));
        System.out.println("secs > min diff:      " + diffCanonical(fewSecs, today));
        System.out.println("neg time diff:        " + diffCanonical(negTime, today));
    }
}
