package com.netflix.sysutil;

import com.netflix.config.NetflixConfiguration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import netflix.util.performance.LogManager;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * DateUtils is a utility class for date manipulation
 *
 * ex:
 *      DateUtils.getUSFormatDate("05/09/2009").toString() --> Date (2009 May 09 00:00:00 PDT)
 *      Calendar endOfDay = DateUtils.getEndOfDay();  -> Calendar (2009 May 29 11:59:59 PM GMT-7)
 */
public class DateUtils
{

	private static final TimeZone DEFAULT_SERVER_TZ = TimeZone.getTimeZone("America/Los_Angeles");
	private static final TimeZone UK_SERVER_TZ = TimeZone.getTimeZone("Europe/London");

	
	/**
	 * Configured country ID; selects the server time zone and the local date formats
	 */
	private static final int COUNTRY_ID =
		NetflixConfiguration.getConfigInstance().getInt("netflix.countries.country", CountriesDefs.COUNTRY_US);

	/**
	 * Method Description: Returns the current system time
	 */
	public static Calendar getLocalCalendar()
	{
		return getAccurateLocalCalendar();
	}

	/**
	 * Returns a new calendar set to the current time in the server time zone.
	 */
	public static Calendar getAccurateLocalCalendar()
	{
	  return new GregorianCalendar(getServerTimeZone());
	}
	
	/**
	 *
	 * @return TimeZone - The time zone of the application server running the app
	 */
	public static TimeZone getServerTimeZone() {
		// COUNTRY_ID is read once at class load. Only UK maps to London; US, CA, ALL, OTHER and
		// any unknown ID fall to Los Angeles.
		switch (COUNTRY_ID) {
			case CountriesDefs.COUNTRY_US:
			default:
				return DateUtils.DEFAULT_SERVER_TZ;
			case CountriesDefs.COUNTRY_UK:
				return DateUtils.UK_SERVER_TZ;
		}
	}

	/**
	 * Method Description: Get the current date's end date ( i.e, 23:59:59.999)
	 */
	public static Calendar getEndOfDay()
	{
		Calendar cal = getLocalCalendar();
		// getMaximum gives 23, 59, 59 and 999, so this is the last millisecond of today in the
		// server zone.
		cal.set(cal.HOUR_OF_DAY, cal.getMaximum(cal.HOUR_OF_DAY));
		cal.set(cal.MINUTE, cal.getMaximum(cal.MINUTE));
		cal.set(cal.SECOND, cal.getMaximum(cal.SECOND));
		cal.set(cal.MILLISECOND, cal.getMaximum(cal.MILLISECOND));

		return cal;
	}

	/**
	 * Method Description: Get the current date's beggining date (i.e, 00:00:00:000)
	 */
	public static Calendar getBeginningOfDay()
	{
		Calendar cal = getLocalCalendar();
		// getMinimum gives zero for each field, so this is midnight today in the server zone.
		cal.set(cal.HOUR_OF_DAY, cal.getMinimum(cal.HOUR_OF_DAY));
		cal.set(cal.MINUTE, cal.getMinimum(cal.MINUTE));
		cal.set(cal.SECOND, cal.getMinimum(cal.SECOND));
		cal.set(cal.MILLISECOND, cal.getMinimum(cal.MILLISECOND));

		return cal;
	}

	/**
	 * Method Description: Returns the difference in days between two dates
	 * @param date1 first date
	 * @param date2 second date
	 */
	public static int getDaysBetween(Calendar date1, Calendar date2) throws IllegalArgumentException	{
		// Both arguments are modified in place: date1 becomes 00:00:00.000 and date2 becomes
		// 23:59:59.999, so the count is inclusive. For example, 5 May 10:00 to 7 May 08:00 gives
		// 3, and the same day twice gives 1.
		date1 = rollToBeginningOfDay(date1);
		date2 = rollToEndOfDay(date2);	
		// Only a date2 on an earlier day than date1 fails; same-day input passes after the rolls.
		if (date2.before(date1))
		{
			throw new IllegalArgumentException("date1 > date2");
		}
		// Subtracts wall-clock times re-expressed in the JVM default zone, not the original
		// instants.
		long millis = getLocalDate(date2).getTime() - getLocalDate(date1).getTime();
		// Rounding, not truncation: the rolls leave the span one millisecond short of whole days,
		// and it rounds up to the full count.
		int daysBetween = Math.round((millis * 1.0F)/(1.0F * DAY));
		if (daysBetween == 0 && millis >= 0)
			daysBetween = 1;  //count the partial day as only 1 day
		return daysBetween;
	}

	/**
	 * Method Description: Returns the number of seconds from the beginning of user tracking
	 */
	public static int getSecondsFromStartOfUserTracking()
	{
		// The value is seconds, computed in double from the millisecond gap. It is clamped to zero
		// if the clock reads earlier than the tracking start.
		long millis = getLocalDate().getTime() - getLocalDate(DateUtils.beginningOfUserTracking).getTime();
		int secondsBetween = (int) Math.round((millis * 1.0D)/(ONE_SEC_IN_MILS * 1.0D));
		if (secondsBetween < (new Integer(0)))
				secondsBetween = 0;
		return secondsBetween;
	}

	/**
	 * Method Description: Returns a date, given a date string in US format (MM*dd*yyyy)
	 * @param dateString date string in US format ('*' can be any delimeter)
	 */
	public static Date getUSFormatDate(String dateString) throws IllegalArgumentException
	{
		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		return getDateFromDateStr(dateString, dateFormat);
	}

	/**
	 * Method Description: Returns a Calendar, given a date string in US format (MM*dd*yyyy)
	 * @param dateString date string in US format ('*' can be any delimeter)
	 */
	public static Calendar getUSFormatCalendar(String dateString)
	throws IllegalArgumentException
	{
		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		return getCalendarFromDateStr(dateString, dateFormat);
	}

	/**
	 * Method Description: Returns a date, given a string and a dateformat
	 * @param dateString date string format
	 * @param dateFormat DateFormat format of the date string
	 * Example1: getDateFromDateStr("05/06/2009", new SimpleDateFormat("MM/dd/yyyy")) // returns a date in US format
	 * Example2: getDateFromDateStr("06/05/2009", new SimpleDateFormat("MM/dd/yyyy")) // returns a date in US format
	 * Example3: getDateFromDateStr("05-06-2009", new SimpleDateFormat("MM-dd-yyyy")) // returns a date in US format
	 * Example4: getDateFromDateStr("05-06-2009", new SimpleDateFormat("dd-MM-yyyy")) // returns a date in UK format;
	 *                                                                                     '-' is a delimeter in the DateFormat
	 */
	public static Date getDateFromDateStr(String dateString, DateFormat dateFormat)
	throws IllegalArgumentException
	{
		try
		{
			dateFormat.setLenient(true);
			// The parse happens in the server zone; getLocalDate then keeps that wall clock in the
			// JVM default zone.
			return getLocalDate(getCalendarFromDateStr(dateString, dateFormat));
		}
		catch(RuntimeException re)
		{
			// Failures are counted under a key that holds the input string, then rethrown
			// unchanged.
			LogManager.incrementCount("getDateFromDateStr(" + dateString + ")");
			throw re;
		}
	}

	/**
	 * Method Description: Returns a date, given a localized date string
	 * @param dateString date string in localized date format
	 * @param dateFormat language dependent DateFormat of the date string
	 */
	public static Date getDateFromLocalizedDateStr(String dateString, DateFormat dateFormat)
	throws IllegalArgumentException
	{
		try
		{		
			// Uses dateFormat as given; no zone or leniency is set here, unlike
			// getCalendarFromDateStr.
			return dateFormat.parse(dateString);
		}
		catch(RuntimeException re)
		{
			LogManager.incrementCount("getDateFromDateStr(" + dateString + ")");
			throw re;
		}
		catch (Exception e)
		{
			LogManager.incrementCount("getDateFromDateStr(" + dateString + ")");
			// Checked parse errors are wrapped, and the message is the input followed by the
			// exception text.
			throw new IllegalArgumentException(dateString + e);
		}
	}
	
	/**
	 * Method Description: Converts a US format date string into a localized date string
	 * @param dateString date string in US format
	 * @param dateFormat local date format type
	 */
	public static String getLocalDateStrFromDBDateStr(String dateString, int dateFormat)
	throws IllegalArgumentException {

		FastDateFormat dateFormatter = getLocalFastDateFormat(dateFormat);
		// The input must be MM/dd/yyyy, and the output pattern follows the country. For example,
		// "05/09/2009" with DATE_FORMAT_LONG_NUMERIC becomes "09/05/2009" outside the US.
		Date date = getUSFormatDate(dateString);
		return dateFormatter.format(date);
	}

	/**
	 * Method Description: Returns a calendar, given a date string and a dateformat
	 * @param dateString date string format
	 * @param dateFormat DateFormat format of the date instance
	 */
	public static Calendar getCalendarFromDateStr(String dateString, DateFormat dateFormat)
	throws IllegalArgumentException
	{
		try
		{
			// This changes the caller's DateFormat: its calendar becomes a server-zone one and it
			// turns lenient. Lenient parsing rolls out-of-range fields, so "13/01/2009" as
			// MM/dd/yyyy yields 1 Jan 2010. Checked parse failures become IllegalArgumentException
			// carrying the input.
			dateFormat.setCalendar(getLocalCalendar());
			dateFormat.setLenient(true);
			Calendar date = getLocalCalendar();
			date.setTime(dateFormat.parse(dateString));
			return date;
		}
		catch(RuntimeException re)
		{
			throw re;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(dateString + e);
		}
	}

	/**
	 * Method Description: Returns a calendar, given a date string and a dateformat.
	 * If the string is not a valid calendar, returns the default value
	 * @param strDate passed date strint
	 * @param dateFormat dateFormat DateFormat format of the date instance
	 * @param defDate Date a default date if something goes wrong
	 */
	public static Calendar getCalendarFromDateStr(String strDate, DateFormat dateFormat, Calendar defDate)
	{
		// Returns defDate itself, not a copy, for null, empty or unparsable input. These failures
		// are swallowed without being counted.
		Calendar retDate = defDate;
		if ((strDate == null) || (strDate.length() <= 0))
		{
			return retDate;
		}
		try
		{
			retDate = DateUtils.getCalendarFromDateStr(strDate, dateFormat);
		}
		catch(RuntimeException re)
		{
		}
		catch (Exception e)
		{
		}

		return retDate;
	}

	/**
	 * Method Description: Returns a date string, given a date instance and a dateformat. This method is
	 * meant to be called using localized DateFormats that have a constant pattern.
	 * @param date the date instance
	 * @param dateFormat language dependent DateFormat
 	 */
	public static String getStringFromLocalizedDate(Date date, DateFormat dateFormat)
	throws IllegalArgumentException
	{
		try
		{
			return dateFormat.format(date);
		}
		catch(RuntimeException re)
		{
			LogManager.incrementCount("getStringFromLocalizedDate()");
			throw re;
		}
	}
	
	/**
	 * Method Description: Returns a date string, given a date instance and a dateformat. This method is
	 * meant to be called using localized DateFormats that have a constant pattern, e.g.
	 * 	 FastDateFormat.getInstance("MM/dd/yyyy");
	 * @param date the date instance
	 * @param dateFormat language dependent DateFormat
 	 */
	public static String getStringFromLocalizedDate(Date date, FastDateFormat dateFormat)
	throws IllegalArgumentException
	{
		try
		{
			return dateFormat.format(date);
		}
		catch(RuntimeException re)
		{
			LogManager.incrementCount("getStringFromLocalizedDate()");
			throw re;
		}
	}

	/**
	 * Method Description: Returns a date string, given a date instance and a dateformat
	 * @param date the date instance
	 * @param dateFormat language dependent DateFormat
 	 */
	public static String getStringFromDate(Date date, DateFormat dateFormat) 
	throws IllegalArgumentException
	{
		try
		{
			// The caller's DateFormat is left holding a server-zone calendar after this call.
			dateFormat.setCalendar(getLocalCalendar());
			dateFormat.setLenient(true);
			return dateFormat.format(date);
		}
		catch(RuntimeException re)
		{
			LogManager.incrementCount("getStringFromDate()");
			throw re;
		}
	}

	/**
	 * Method Description: Returns a date string, given a date instance and a dateformat.
	 * The date is formatted through a calendar in the server time zone.
 	 * @param date date in java.util.date instance
 	 * @param dateFormat a FastDateFormat instance
 	 */
	public static String getStringFromDate(Date date, FastDateFormat dateFormat)
	{
		try
		{
			Calendar calendar = getLocalCalendar();
			calendar.setTime(date);
			return dateFormat.format(calendar);
		}
		catch(RuntimeException re)
		{
			LogManager.incrementCount("getStringFromDate()");	
			throw re;
		}
			
	}
	
	/**
	 * don't pass dates older than 1582/10/15 without instantiating with the correct Calendar type
	 */
	public static final FastDateFormat US_FORMAT = FastDateFormat.getInstance("MM/dd/yyyy");
	public static final FastDateFormat SHORT_US_FORMAT = FastDateFormat.getInstance("MM/dd");
	
	/**
	 * Method Description: Returns a date string in us format.
	 * @param date the date instance
 	 */
	public static String getUSFormatDateString(Date date)
	throws IllegalArgumentException
	{
		return getStringFromDate(date, US_FORMAT);
	}
	
    /**
     * Method Description: Returns a date string in short us format (MM/dd).
     * @param date the date instance
     */
    public static String getShortUSFormatDateString(Date date)
    throws IllegalArgumentException
    {
        return getStringFromDate(date, SHORT_US_FORMAT);
    }	

	/**
	 * Method Description: roll back from the passed in date to the beginning of the day
	 * @param cal the date to roll back
	 */
	public static Calendar rollToBeginningOfDay(Calendar cal)
	{
		// Modifies and returns the same calendar; the date part and the zone are untouched.
		cal.set(cal.HOUR_OF_DAY, cal.getMinimum(cal.HOUR_OF_DAY));
		cal.set(cal.MINUTE, cal.getMinimum(cal.MINUTE));
		cal.set(cal.SECOND, cal.getMinimum(cal.SECOND));
		cal.set(cal.MILLISECOND, cal.getMinimum(cal.MILLISECOND));

		return cal;
	}

	/**
	 * Method Description: roll forward from the passed in date to the end of the day
	 * @param cal the date to roll forward
	 */
	public static Calendar rollToEndOfDay(Calendar cal)
	{
		// Same in-place rule as above, setting 23:59:59.999.
		cal.set(cal.HOUR_OF_DAY, cal.getMaximum(cal.HOUR_OF_DAY));
		cal.set(cal.MINUTE, cal.getMaximum(cal.MINUTE));
		cal.set(cal.SECOND, cal.getMaximum(cal.SECOND));
		cal.set(cal.MILLISECOND, cal.getMaximum(cal.MILLISECOND));

		return cal;
	}

	/**
	 * Method Description: Get number of seconds from now till the end of the day
	 */
	public static int getSecondsTillEndOfDay()
	{
		// Uses two separate clock reads, and the integer division truncates. The result runs from
		// 86399 down to 0 in the last second of the day.
		Calendar cal = getLocalCalendar();
		long currentTime = cal.getTime().getTime();
		long endOfDayTime = getEndOfDay().getTime().getTime();
		return new Integer(String.valueOf((endOfDayTime - currentTime)/ONE_SEC_IN_MILS));
	}

	/**
	 * Method Description: Utility method to get the day of the week, given a date instance
	 */
	public static String getDayOfWeek(Date date)
	throws IllegalArgumentException
	{
		return getStringFromDate(date, DAY_OF_WEEK_FORMAT);
	}

	/**
	 * don't pass dates older than 1582/10/15 without instantiating with the correct Calendar type
	 */
	public final static org.apache.commons.lang.time.FastDateFormat DAY_OF_WEEK_FORMAT = FastDateFormat.getInstance("EEEE");
	private static final String HMS_SEPARATOR    = ":";
    private static final String HMS_ZERO         = "0";
    private static final String HMS_ALL_ZERO     = "00:00:00";
    
	
	//Some constants that everybody needs to know about
	final static int DAY = 1000*60*60*24;
	public final static int FIFTEEN_MINS_IN_MILS = 15*60*1000;
	public final static int ONE_SEC_IN_MILS = 1*1000;


	public static final String DATE_FORMAT_MMDDYYYYHHMM = "MM/dd/yyyy HH:mm";
	public static final String DATE_FORMAT_MMDDYY = "MM/dd/yy";
	public static final String DATE_FORMAT_MMDDYYYY = "MM/dd/yyyy";
	public static final String DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd";
	public static final String DATE_FORMAT_MMDDYYYYHHMM_Z = "MM/dd/yyyy HH:mm z";
	
	public static boolean isToday(Date passedInDt) {
		// A null date counts as today.
		if (passedInDt == null)
			return true;
		// Year, month and day are compared in the server zone. A time near midnight can therefore
		// fall on a different day than in the JVM default zone.
		Calendar now = getLocalCalendar();
		Calendar incoming = getLocalCalendar();
		incoming.setTime(passedInDt);
		return ((now.get(Calendar.YEAR) == incoming.get(Calendar.YEAR)) && (now.get(Calendar.MONTH) == incoming.get(Calendar.MONTH)) && (now.get(Calendar.DAY_OF_MONTH) == incoming.get(Calendar.DAY_OF_MONTH)));
	}
		
	public static Date getDaysFromNow(int days) {
		Calendar now = getLocalCalendar();
		// Adds calendar days in the server zone, and negative values go back. The result is
		// re-expressed through getLocalDate.
		now.add(Calendar.DAY_OF_YEAR, days);
		return getLocalDate(now);
	}

	public static Date getDaysFromDate(Date passedInDt, int days) {
		Calendar incoming = getLocalCalendar();
		incoming.setTime(passedInDt);
		incoming.add(Calendar.DAY_OF_YEAR, days);
		return getLocalDate(incoming);
	}
	
	public static Date getSafeDateFromDateStr(String strDate, String strFormat)
	{
		Date retDate = null;
		// Null or empty input gives null. A parse failure is logged and also gives null, so
		// callers cannot tell the two apart.
		if ((strDate == null) || (strDate.length() <= 0))
			return retDate;

		DateFormat dateFormat = new SimpleDateFormat(strFormat);
		try
		{
			retDate = DateUtils.getDateFromDateStr(strDate, dateFormat);
		}
		catch(Exception e)
		{
			LogManager.logMessage("Failed: getSafeDateFromDateStr(" + strDate + ")", LogManager.kMESSAGE_ERROR);
		}
		return retDate;
	}
		
	public static String getSafeStringFromDate(Date date, String strFormat, String strDefault)
	{
		String retDate = null;
		// A null date and a formatting failure both yield strDefault.
		if (date == null)
			return strDefault;

		FastDateFormat dateFormat = FastDateFormat.getInstance(strFormat);
		try
		{
			retDate = DateUtils.getStringFromDate(date, dateFormat);
		}
		catch(Exception e)
		{
			LogManager.logMessage("Failed getSafeStringFromDate()", LogManager.kMESSAGE_ERROR);
			retDate = strDefault;
		}

		return retDate;
	}
	
	public static final int DATE_FORMAT_SHORT_NUMERIC = 1;
	public static final int DATE_FORMAT_LONG_NUMERIC = 2;
	public static final int DATE_FORMAT_SHORT_TEXT = 3;
	public static final int DATE_FORMAT_LONG_TEXT = 4;
	public static final int DATE_FORMAT_SHORT_MONTH_YEAR = 5;
	public static final int DATE_FORMAT_LONG_MONTH_YEAR = 6;
	public static final int DATE_FORMAT_SHORT_NUMERIC_DAYOFWEEK = 7;
	public static final int DATE_FORMAT_SHORT_TEXT_SINGLEDIGIT_DAY = 8;
	public static final int DATE_TIME_FORMAT_LONG_NUMERIC = 9;
	public static final int DATE_FORMAT_SHORT_MONTH_DATE = 10;

	/**
	 * Method Description: Returns a date pattern in a localized format.
 	 */
	public static String getLocalDateFormatPattern (int formatType) {
		String pattern;
		switch (formatType) {
			case DateUtils.DATE_FORMAT_SHORT_NUMERIC:
				// Every country other than US, including CA, gets the day-first numeric patterns.
				pattern = (COUNTRY_ID == CountriesDefs.COUNTRY_US)? DateUtils.DATE_FORMAT_MMDDYY : "dd/MM/yy";
				break;
			case DateUtils.DATE_FORMAT_LONG_NUMERIC:
				pattern = (COUNTRY_ID == CountriesDefs.COUNTRY_US)? DateUtils.DATE_FORMAT_MMDDYYYY : "dd/MM/yyyy";
				break;
			case DateUtils.DATE_FORMAT_SHORT_TEXT:
				pattern = "MMM dd, yyyy";
				break;
			case DateUtils.DATE_FORMAT_LONG_TEXT:
				pattern = "MMMM dd, yyyy";
				break;
	        case DateUtils.DATE_FORMAT_SHORT_MONTH_YEAR:
                pattern = "MMM yyyy";
                break;
            case DateUtils.DATE_FORMAT_LONG_MONTH_YEAR:
                pattern = "MMMM yyyy";
                break;	                
			case DateUtils.DATE_FORMAT_SHORT_NUMERIC_DAYOFWEEK:
				pattern = (COUNTRY_ID == CountriesDefs.COUNTRY_US)? "EEE, MM/dd/yy" : "EEE, dd/MM/yy";
				break;
			case DateUtils.DATE_FORMAT_SHORT_TEXT_SINGLEDIGIT_DAY:
				pattern = "MMM d, yyyy";
				break;
			case DateUtils.DATE_TIME_FORMAT_LONG_NUMERIC:
				pattern = (COUNTRY_ID == CountriesDefs.COUNTRY_US)? DateUtils.DATE_FORMAT_MMDDYYYYHHMM : "dd/MM/yyyy HH:mm";
				break;
			case DATE_FORMAT_SHORT_MONTH_DATE:
                pattern = (COUNTRY_ID == CountriesDefs.COUNTRY_US)? "MM/dd" : "dd/MM";
                break;				
			// Unknown format types fall back to the long numeric pattern.
			default:
				pattern = (COUNTRY_ID == CountriesDefs.COUNTRY_US)? DateUtils.DATE_FORMAT_MMDDYYYY : "dd/MM/yyyy";
				break;
		}
		return pattern;
	}
	
	/**
	 * Method Description: Returns a date format in a localized format.
 	 * don't pass dates older than 1582/10/15 without instantiating with the correct Calendar type
 	 */
	public static SimpleDateFormat 
	getLocalDateFormat (int formatType) 
	{
		return new SimpleDateFormat(getLocalDateFormatPattern(formatType));
	}
	
	public static FastDateFormat 
    getLocalFastDateFormat (int formatType) 
    {
        return FastDateFormat.getInstance(getLocalDateFormatPattern(formatType));
    }
	
	// don't pass dates older than 1582/10/15 without instantiating with the correct Calendar type
	public static final FastDateFormat LOCAL_SHORT_NUMERIC = getLocalFastDateFormat(DATE_FORMAT_SHORT_NUMERIC);
	/**
	 * These formats are fixed once at class load from COUNTRY_ID. Placed above its declaration,
	 * they would see 0 and get the day-first patterns.
	 */
	public static final FastDateFormat LOCAL_LONG_NUMERIC = getLocalFastDateFormat(DATE_FORMAT_LONG_NUMERIC);
	public static final FastDateFormat LOCAL_SHORT_TEXT = getLocalFastDateFormat(DATE_FORMAT_SHORT_TEXT);
	public static final FastDateFormat LOCAL_LONG_TEXT = getLocalFastDateFormat(DATE_FORMAT_LONG_TEXT);
    public static final FastDateFormat LOCAL_SHORT_MONTH_YEAR = getLocalFastDateFormat(DATE_FORMAT_SHORT_MONTH_YEAR);
    public static final FastDateFormat LOCAL_LONG_MONTH_YEAR = getLocalFastDateFormat(DATE_FORMAT_LONG_MONTH_YEAR);		
	public static final FastDateFormat LOCAL_SHORT_NUMERIC_DAYOFWEEK = getLocalFastDateFormat(DATE_FORMAT_SHORT_NUMERIC_DAYOFWEEK);
	public static final FastDateFormat LOCAL_SHORT_TEXT_SINGLEDIGIT_DAY = getLocalFastDateFormat(DATE_FORMAT_SHORT_TEXT_SINGLEDIGIT_DAY);
	public static final FastDateFormat LOCAL_TIME_LONG_NUMERIC = getLocalFastDateFormat(DATE_TIME_FORMAT_LONG_NUMERIC);
        public static final FastDateFormat LOCAL_SHORT_MONTH_DATE = getLocalFastDateFormat(DATE_FORMAT_SHORT_MONTH_DATE);

	public static final SimpleDateFormat SIMPLE_DATE_FORAMT_MMDDYYYYHHMM = new SimpleDateFormat(DATE_FORMAT_MMDDYYYYHHMM);
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT_MMDDYY = new SimpleDateFormat(DATE_FORMAT_MMDDYY);
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT_MMDDYYYY = new SimpleDateFormat(DATE_FORMAT_MMDDYYYY);
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT_YYYY_MM_DD = new SimpleDateFormat(DATE_FORMAT_YYYY_MM_DD);
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT_MMDDYYYYHHMM_Z = new SimpleDateFormat(DATE_FORMAT_MMDDYYYYHHMM_Z);

	/**
	 * Parsed with the US pattern MM/dd/yy whatever the country, so "08/10/04" is 10 Aug 2004. It
	 * must stay below COUNTRY_ID and the zone constants, because static fields initialize in text
	 * order and this call reads them.
	 */
	public static final Calendar beginningOfUserTracking = getCalendarFromDateStr("08/10/04", new SimpleDateFormat(DateUtils.DATE_FORMAT_MMDDYY));

	/**
	 * Copies the date and time fields of the given calendar into a default-zone calendar
	 */
        public static Date getLocalDate (Calendar cal)
        {
	    return getLocalDate(cal, Calendar.getInstance());
        }

	/**
	 * Copies wall-clock fields, not the instant. 10:00 in Los Angeles becomes 10:00 in
	 * localCalendar's zone, which is a different moment when the zones differ. localCalendar is
	 * modified and returned as a Date.
	 */
	public static Date getLocalDate (Calendar cal, Calendar localCalendar)
	{
		localCalendar.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		localCalendar.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
		localCalendar.set(Calendar.YEAR, cal.get(Calendar.YEAR));
		localCalendar.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
		localCalendar.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
		localCalendar.set(Calendar.SECOND, cal.get(Calendar.SECOND));
		localCalendar.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));
				
		return localCalendar.getTime();
	}

	public static Date getDateFromShortDate(ShortDate sDate)
	{
		Calendar tempCal = Calendar.getInstance();
		// clear() zeroes the time fields, so the result is midnight in the JVM default zone.
		tempCal.clear();
		tempCal.set(Calendar.MONTH, sDate.getMonth());
		tempCal.set(Calendar.DATE, sDate.getDay());
		tempCal.set(Calendar.YEAR, sDate.getYear());
		return tempCal.getTime();
	}
	
	public static ShortDate getDate(Date inDate)
	{
		GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
		cal.setTime(inDate);
		return ShortDate.getDate(cal);
	}
	
	public static String getShortDateString(ShortDate inDate)
	{
		final StringBuilder b = new StringBuilder(10);
	    // getMonth() is used directly as the zero-based Calendar.MONTH, so +1 gives the printed 01
	    // to 12.
	    b.append(StringUtils.zeroPad((inDate.getMonth() + 1), 2));
	    b.append("/");
		b.append(StringUtils.zeroPad(inDate.getDay(), 2));
		b.append("/");
		b.append(inDate.getYear());

		return b.toString();
	}
	
	public static Date getLocalDate ()
	{
		return getLocalDate(getLocalCalendar());
	}
	
	/**
	 * Returns the number of whole days between two calendars.
	 * <p>
	 * Each calendar's time is shifted by its own time zone offset before the
	 * difference is taken, so both Calendars should be in the same timezone.
	 * </p>
	 * @param start The start date/time
	 * @param end   The end date/time
	 */
	public static long diffDayPeriods(Calendar start, Calendar end) {
		// Adding each zone offset turns the instants into local wall-clock millis. A 23-hour
		// spring-forward day therefore still counts as one: midnight to midnight across it gives
		// 1, not 0. The division truncates toward zero, so 47 hours is 1 day and a reversed pair
		// gives a negative count.
		long endL = end.getTimeInMillis() + end.getTimeZone().getOffset(end.getTimeInMillis());
		long startL = start.getTimeInMillis() + start.getTimeZone().getOffset(start.getTimeInMillis());
		return (endL - startL) / DAY;
	}
	
	/**
	 * Safe comparison of two dates.
	 * 
	 * @param thisOne First date
	 * @param thatOne Second date
	 * @return       A negative integer, zero, or a positive integer as this
	 *               date is less than, equal to, or greater than the specified
	 *               date.
	 */
	public static int nullSafeCompareTo(final Date thisOne, final Date thatOne) {
        // The same reference, including both null, counts as equal; null sorts before any date.
        if (thisOne == thatOne) {
            return 0;
        }
        if (thisOne == null) {
            return -1;
        }
        if (thatOne == null) {
            return 1;
        }

        return thisOne.compareTo(thatOne);		
	}
	
    /**
     * Returns time in HH:mm:ss format from seconds.
     *
     * @param timeInSeconds - Seconds that will be converted to time format.
     * @returns Time in HH:mm:ss format.
     */
    public static String formatHMS(long timeInSeconds)
    {
        long time;
        long hours;
        long minutes;
        long seconds;

        // Negative input prints as zero. Hours are not capped: 3725 gives "01:02:05" and 90000
        // gives "25:00:00".
        if(timeInSeconds < 0)
        {
            timeInSeconds = 0;
        }

        if(timeInSeconds == 0)
            return HMS_ALL_ZERO;

        time = timeInSeconds;
        hours = time / 3600;
        time -= (hours * 3600);
        minutes = time / 60;
        time -= (minutes * 60);
        seconds = time;
        
        StringBuilder sb = new StringBuilder();
        if(hours < 10)
        	sb.append(HMS_ZERO);
        sb.append(hours).append(HMS_SEPARATOR);
        if(minutes < 10)
        	sb.append(HMS_ZERO);
        sb.append(minutes).append(HMS_SEPARATOR);
        if(seconds < 10)
        	sb.append(HMS_ZERO);
        sb.append(seconds);
        
        return sb.toString();
    }
}
