/*
 * Checks the Clock's background thread. After initialise it publishes a read-only calendar,
 * truncated to the second and in the server time zone. While it runs, currentTimeMillis reports
 * the calendar's time, and after stop it is close to the system clock. Each test calls initialise
 * before stop.
 */
package com.netflix.sysutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;

import netflix.util.ReadOnlyCalendar;

import org.junit.Test;

public class ClockTest {

    @Test
    public void clockThreadKeepsAReadOnlyCalendarOfTheCurrentSecond() throws Exception {
        Clock.initialise();
        try {
            ReadOnlyCalendar cal = null;
            // Polls up to 50 times, 20 ms apart, for about a second, until the thread has
            // published a calendar. If none appears, cal stays null and the next check throws.
            for (int i = 0; i < 50 && (cal = Clock.currentCalendar()) == null; i++) {
                Thread.sleep(20);
            }
            long now = System.currentTimeMillis();
            // A remainder of 0 means the calendar holds a whole second, with milliseconds dropped.
            assertEquals(0, cal.getTimeInMillis() % 1000);
            assertTrue(Math.abs(now - cal.getTimeInMillis()) < 5000);
            // While the thread runs, currentTimeMillis gives the calendar's time, not a live
            // reading.
            assertEquals(cal.getTimeInMillis(), Clock.currentTimeMillis());
            assertEquals(DateUtils.getServerTimeZone(), cal.getTimeZone());
            try {
                // Any change to the shared calendar must throw UnsupportedOperationException.
                cal.add(Calendar.HOUR, 1);
                fail("the shared calendar cannot be changed");
            } catch (UnsupportedOperationException expected) {
            }
        } finally {
            assertFalse(Clock.stop());
        }
        // After stop the time must be within one second of the system clock, much tighter than the
        // five seconds allowed while the thread runs.
        assertTrue(Math.abs(System.currentTimeMillis() - Clock.currentTimeMillis()) < 1000);
    }

    @Test
    public void theTimeIsCurrentRightAfterInitialise() {
        // The time must be current right after initialise, with no wait for the thread.
        Clock.initialise();
        try {
            assertTrue(Math.abs(System.currentTimeMillis() - Clock.currentTimeMillis()) < 5000);
        } finally {
            Clock.stop();
        }
    }
}
