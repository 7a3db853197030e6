/*
 * With the country set to the UK before DateUtils loads, this test checks the day-first short date
 * pattern and the date user tracking begins for a non-US country.
 */
package com.netflix.sysutil;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class DateUtilsTest {

    static {
        // Read once when DateUtils loads; this class runs in a JVM of its own.
        System.setProperty("netflix.countries.country", String.valueOf(CountriesDefs.COUNTRY_UK));
    }

    @Test
    public void trackingStartsOnTheTenthOfAugust2004OutsideTheUS() {
        // Under the UK setting the short numeric pattern puts the day first.
        assertEquals("dd/MM/yy", DateUtils.getLocalDateFormatPattern(DateUtils.DATE_FORMAT_SHORT_NUMERIC));
        // beginningOfUserTracking is a static field, set from the country read when the class
        // loaded.
        Calendar start = DateUtils.beginningOfUserTracking;
        assertEquals(2004, start.get(Calendar.YEAR));
        assertEquals(Calendar.AUGUST, start.get(Calendar.MONTH));
        assertEquals(10, start.get(Calendar.DAY_OF_MONTH));
    }
}
