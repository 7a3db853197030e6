package com.netflix.apputils.property;

import com.netflix.logging.LogManager;
import com.netflix.sysutil.DateUtils;
import com.netflix.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class takes raw calendar properties and returns parsed Calendar objects, caching the
 * parsed results.
 */
public class WebsiteCalendarPropertyReader {
	
	/**
	 * This method will :
	 * 1.) invoke the private method that retrieves the value from cache and/or constructs the Calendar
	 *     object from the given string value.
     * 2.) check the sanity of the result by comparing raw string values for day, month and year.  These
     *     values are read raw from the string value, as opposed to the date parser that parses
     *     the calendars, and are consequently compared against the Calendar fields returned from the
     *     date parser.
     * 3.) If the result is not in sync with the raw string values, the cache is dropped and the string
     *     is parsed again.
	 * @param val
	 * @return
	 * @see {@link #doGetCalendarProperty(String)}
	 * @see {@link #checkCalendarResult(String, Calendar)}
	 * @see {@link #getCalendarFromString(String, Calendar)}
	 */
	public Calendar getCalendarProperty(String val) {
		Calendar result = doGetCalendarProperty(val);
		result = checkCalendarResult(val, result);
		return result;
	}

	private Calendar doGetCalendarProperty(String val) {
		// Blank input returns null without parsing or caching.
		if (StringUtils.isBlank(val)) return null;
	    // Double-checked creation; dates is volatile so other threads see the built map. clear and
	    // the corruption check can null it, after which it is recreated here.
	    if (dates == null) {
            synchronized(getDatesInstanceLock) {
                if (dates == null) {
                    dates = new ConcurrentHashMap<String, Calendar>();
                }
            }
        } else {
            Calendar ret = dates.get(val);
            if (ret != null) {
                // NULL_DATE is matched by identity; ConcurrentHashMap rejects null values, so this
                // sentinel records strings that could not be parsed.
                if (ret == NULL_DATE) return null;
                else return ret;
            }
        }
        Calendar ret = getCalendarFromString(val);
        Map<String, Calendar> cache = dates;
        if (cache == null) return ret;
		if (ret == null) {
		    // Later lookups of an unparseable string return null without parsing again.
		    cache.put(val, NULL_DATE);
		    ret = null;
		} else {
		    // The cached Calendar object itself is returned to every caller of the same string.
		    cache.put(val, ret);
		}
		return ret;
	}
    
	private Calendar getCalendarFromString(String val) {
		// The first pattern that parses wins, so the order matters where a string fits more than
		// one.
		Calendar ret = DateUtils.getCalendarFromDateStr(val, DateUtils.SIMPLE_DATE_FORAMT_MMDDYYYYHHMM, null);
        if (ret == null) {
            ret = DateUtils.getCalendarFromDateStr(val, DateUtils.SIMPLE_DATE_FORMAT_MMDDYY, null);
            if (ret == null) {
                ret = DateUtils.getCalendarFromDateStr(val, DateUtils.SIMPLE_DATE_FORMAT_MMDDYYYY, null);
                if (ret == null) {
                    ret = DateUtils.getCalendarFromDateStr(val, DateUtils.SIMPLE_DATE_FORMAT_YYYY_MM_DD, null);
                }
            }
        }
        return ret;
	}
	
	private Calendar checkCalendarResult(String val, Calendar result) {
        // A null result or an unparsable raw string throws here and lands in the Throwable catch,
        // which tries one more parse.
        try {
			int resultYear = result.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based; +1 matches the one-based month from
			// getRawCalendarFromString.
			int resultMonth = result.get(Calendar.MONTH) + 1;
			int resultDay = result.get(Calendar.DAY_OF_MONTH);
			String[] stringDate = getRawCalendarFromString(val);
			int stringMonth = Integer.valueOf(stringDate[0]);
			int stringDay = Integer.valueOf(stringDate[1]);
			int stringYear = Integer.valueOf(stringDate[2]);
			// Handle possible 2-digit year
			if (stringYear < 100) stringYear += 2000;
			if (resultYear != stringYear || resultMonth != stringMonth || resultDay != stringDay) {
				// On mismatch the whole cache is logged and dropped under the lock, then the
				// string is reparsed; the reparsed value is not cached here.
				synchronized(getDatesInstanceLock) {
				    LogManager.warn("CALENDAR_PROPERTY_CORRUPTION: " + "Cached Calendar is: " + result.toString() + "; raw string is: " + val);
				    StringBuilder dump = new StringBuilder("CALENDAR_PROPERTY_CORRUPTION: dates cache dump\n");
				    if (dates != null && dates.entrySet() != null) {
    				    for (Map.Entry<String, Calendar> e : dates.entrySet()) {
    				        dump.append(e.getKey()).append(" -> ").append(e.getValue().toString()).append("\n");
    				    }
    				    dump.append("\nEND DUMP");
				    }
				    LogManager.warn(dump.toString());
				    dates = null;
				    result = getCalendarFromString(val, result);
				}
			}
		} catch (Throwable t) {
			// If the fresh parse also fails, the original result is returned.
			LogManager.warn("CALENDAR_PROPERTY_CORRUPTION: Error while checking result", t);
			try {
				result = getCalendarFromString(val, result);
			} catch (Throwable t2) {
				LogManager.warn("CALENDAR_PROPERTY_CORRUPTION: Cannot read calendar from string " + val, t2);
			}
		}
        return result;
	}
	
	/**
	 * Parse out values matching those in the String format.
	 * @param string
	 * @return three element array with the month, day and year integers in order (String), or null if
	 *         the string can't be parsed
	 */
	private String[] getRawCalendarFromString(String string) {

		// Formatters are built per call because SimpleDateFormat is not thread-safe to share;
		// patterns are tried in this order.
		final String DATE_FORMAT_MMDDYYYYHHMM = "MM/dd/yyyy HH:mm";
		final String DATE_FORMAT_MMDDYY = "MM/dd/yy";
        final String DATE_FORMAT_MMDDYYYY = "MM/dd/yyyy";
		final String DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd";

        if (StringUtils.isBlank(string)) return null;
        
        // Try each supported format in turn.
		DateFormat format1 = new SimpleDateFormat(DATE_FORMAT_MMDDYYYYHHMM);
		DateFormat format2 = new SimpleDateFormat(DATE_FORMAT_MMDDYY);
		DateFormat format3 = new SimpleDateFormat(DATE_FORMAT_MMDDYYYY);
		DateFormat format4 = new SimpleDateFormat(DATE_FORMAT_YYYY_MM_DD);

		Date date = null;
		try {
			date = format1.parse(string);
		} catch (ParseException e) {
			try {
				date = format2.parse(string);
			} catch (ParseException e2) {
                try {
                    date = format3.parse(string);
                } catch (ParseException e3) {
    				try {
    					date = format4.parse(string);
    				} catch (ParseException e4) {
    				}
                }
			}
		}
		// Null here makes checkCalendarResult fail on stringDate and fall into its catch.
		if (date == null) return null;

		Calendar newCal = Calendar.getInstance();
		newCal.clear();
		newCal.setTime(date);
		String[] result = new String[3];
		// Values come from integers, so "01/02/2009" gives {"1", "2", "2009"} with no leading
		// zeros.
		result[0] = String.valueOf(newCal.get(Calendar.MONTH) + 1);
		result[1] = String.valueOf(newCal.get(Calendar.DAY_OF_MONTH));
		result[2] = String.valueOf(newCal.get(Calendar.YEAR));
		return result;
	}

	/**
	 * Returns def when parsing fails, so a failed reparse never replaces a non-null result with
	 * null.
	 */
	private Calendar getCalendarFromString(String string, Calendar def) {
	    Calendar newResult = getCalendarFromString(string);
        if (newResult != null) return newResult;
        else return def;
	}
	
	/**
	 * Cache of parsed calendars keyed by the raw string value; NULL_DATE marks values that couldn't be parsed.
	 */
	private volatile static Map<String, Calendar> dates = null;
	/**
	 * Guards creation and dropping of the static dates map shared by all instances; lookups do not
	 * take it.
	 */
	private final static Object getDatesInstanceLock = new Object();
	/**
	 * Set to the epoch only to be non-null; callers never receive it.
	 */
	private final static Calendar NULL_DATE;
	static {
	    NULL_DATE = Calendar.getInstance();
	    NULL_DATE.setTimeInMillis(0L);
	}
	
	/**
	 * Static cache, so this clears it for every instance; the next lookup recreates it.
	 */
	public void clear() {
        synchronized(getDatesInstanceLock) {
            // Free up all cached objects.
            dates = null;
        }
	}

}
