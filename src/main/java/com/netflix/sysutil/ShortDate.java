/*
 * Packs a calendar date into a single 16-bit short and unpacks it again, caching the unpacked
 * year, month, day and a decimal sort key in transient fields. The static getShortDateValue and
 * getDate build the packed value from a Calendar, and the getters decode it on first use. setDate
 * clears those caches so they are rebuilt from the new value. Ordering, equality, before and after
 * all go through compare, which subtracts sort keys.
 */
package com.netflix.sysutil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;

/**
 * Packs date values into 16 bits as follows:
 * bits 0-6 store the year from 1990 - 2117
 * bits 7-10 store the month 0 - 11
 * bits 11-15 store the day
 */
public class ShortDate implements Serializable, Comparator<ShortDate>, Comparable<ShortDate> {

	static final long serialVersionUID = 5787137430010064343L;
	private static final short DATE_BASELINE = 1990;
	
	/**
	 * The only serialized state; year, month and day are all read back out of it by shifting and
	 * masking.
	 */
	private short date;

	/**
	 * Caches where -1 or 0 means not yet computed; being transient, they come back as 0 after
	 * deserialization, which the <= 0 tests also treat as empty.
	 */
	transient short transYear = -1; 
	transient short transMonth = -1;
	transient short transDay = -1;
	transient int transSortKey = -1;
	
	public ShortDate(short date) {
		this.date = date;
	}

	public short getDate() {
		return date;
	 }
	 	 
	 public short getYear() {
		if (transYear <= 0) {
		  // Only 7 bits hold the year, so years wrap modulo 128 around 1990: both 2117 and 1989
		  // pack to 127 and decode as 2117.
		  transYear = (short)(DATE_BASELINE + (date & 127));
		}
		return transYear;
	 }
	 
	 public short getMonth() {
		if (transMonth <= 0) {
		  // Masking after the shift recovers the field even when date is negative: 2010-12-31
		  // packs to -620, and (-620 >> 7) & 15 gives 11; a January value of 0 fails the cache
		  // test, so it is decoded on every call.
		  transMonth = (short) (( date >> 7 ) & 15);
		}
		return transMonth;
	 }
	 
	 public short getDay() {
		if (transDay <= 0) {
		  transDay = (short) (( date >> 11 ) & 31);
		}
		return transDay;
	 }
	 
	public void setDate(short date) {
		this.date = date;
		transYear = -1; 
		transMonth = -1;
		transDay = -1;
		transSortKey = -1;
	}
	
	 public static short getShortDateValue(Calendar inDate) {
		  short date = 0;
		 // Calendar.MONTH is zero-based, so stored months are 0-11; 2010-12-31 gives year 20,
		 // month 11, day 31, packed as 20 | 11<<7 | 31<<11 = 64916, which the short cast turns
		 // into -620.
		 short shMonth = (short) ( 0 + (short) inDate.get(Calendar.MONTH) );
		 short shDay = (short) inDate.get(Calendar.DAY_OF_MONTH);
		 short shYear = (short) inDate.get(Calendar.YEAR );
		 // Adjust year down to DATE_BASELINE year = 0
		 shYear = (short) ( shYear - DATE_BASELINE );
		 // store year in first 7 bits
		 date =  (short) ( shYear & 127 ) ;
		 // store month in bits 8-11
		 date = (short) ( date | (( shMonth & 15) << 7 ) );
		 // store day in bits 12-16
		 date = (short) ( date | (( shDay & 31) << 11 ) );
		 
		 return date;
	 }
	 
	 public static ShortDate getDate(Calendar inDate) {
		  short date = 0;
		 short shMonth = (short) ( 0 + (short) inDate.get(Calendar.MONTH) );
		 short shDay = (short) inDate.get(Calendar.DAY_OF_MONTH);
		 short shYear = (short) inDate.get(Calendar.YEAR );
		 // Adjust year down to DATE_BASELINE year = 0
		 shYear = (short) ( shYear - DATE_BASELINE );
		 // store year in first 7 bits
		 date =  (short) ( shYear & 127 ) ;
		 // store month in bits 8-11
		 date = (short) ( date | (( shMonth & 15) << 7 ) );
		 // store day in bits 12-16
		 date = (short) ( date | (( shDay & 31) << 11 ) );
		 
		// Same packing as getShortDateValue, wrapped in a new instance.
		return new ShortDate(date);
	 }

	 public String toString() {
		 return "month " + getMonth() + " day " + getDay() + " year " + getYear();
	 }
		
	 /**
	  * compare returns the argument's key minus this key, so a positive result means this date is
	  * the earlier one.
	  */
	 public boolean before(ShortDate inDate) {
		 int comparison = compare(this, inDate);
		 return (comparison > 0 ? true : false);
	 }
	 
	 public boolean after(ShortDate inDate) {
		 int comparison = compare(this, inDate);
		 return (comparison < 0 ? true : false);
	 }
	 
	 public static void main( String[] args ) { 
		 GregorianCalendar cal = (GregorianCalendar)GregorianCalendar.getInstance();
		 /**
		  * Test setting year ranges
		  */
		 ShortDate date = ShortDate.getDate(cal);
			 
		 System.out.println("month " + date.getMonth() +
				    " day " + date.getDay() + " year " + date.getYear());
		 System.out.println(cal.getTime().toString());
		 
		 // Calendar months are zero-based, so this is December 31, 2010; 2117 below is the last
		 // year the 7 year bits can hold.
		 cal.set(2010, 11, 31);
		 date = ShortDate.getDate(cal);
		 System.out.println("month " + date.getMonth() +
				    " day " + date.getDay() + " year " + date.getYear());
		 System.out.println(cal.getTime().toString());
		 
		 cal.set(2117, 11, 31);
		 date = ShortDate.getDate(cal);
		 System.out.println("month " + date.getMonth() +
				    " day " + date.getDay() + " year " + date.getYear());
		 System.out.println(cal.getTime().toString());
		 
		 /**
		  * Test comparing of dates
		  */
		 GregorianCalendar earlyCal = (GregorianCalendar)GregorianCalendar.getInstance();
		 earlyCal.set(2010, 1, 1);
		 ShortDate earlyDate = ShortDate.getDate(earlyCal);
		 
		 GregorianCalendar lateCal = (GregorianCalendar)GregorianCalendar.getInstance();
		 lateCal.set(2015, 1, 1);
		 ShortDate lateDate = ShortDate.getDate(lateCal);
		 System.out.println("Is 2010 before 2015: " + earlyDate.before(lateDate));
		 System.out.println("Is 2015 before 2010: " + lateDate.before(earlyDate));
		
		 earlyCal.set(2010, 5, 15);
		 earlyDate = ShortDate.getDate(earlyCal);
		 lateCal.set(2010, 12, 1);
		 lateDate = ShortDate.getDate(lateCal);
		 System.out.println("Is May before December: " + earlyDate.before(lateDate));
		 System.out.println("Is December before May: " + lateDate.before(earlyDate));
		 
		 earlyCal.set(2010, 5, 15);
		 earlyDate = ShortDate.getDate(earlyCal);
		 lateCal.set(2010, 5, 20);
		 lateDate = ShortDate.getDate(lateCal);
		 System.out.println("Is May 15 before May 20: " + earlyDate.before(lateDate));
		 System.out.println("Is May 20 before May 15: " + lateDate.before(earlyDate));
		 
		 cal.set(2005, 10, 11);
		 date = ShortDate.getDate(cal);
			 
		 System.out.println("month " + date.getMonth() +
				    " day " + date.getDay() + " year " + date.getYear());
		 System.out.println(cal.getTime().toString());
		 System.out.println("date short = " + date.getDate());
		 
		 cal.set(2005, 10, 16);
		 date = ShortDate.getDate(cal);
			 
		 System.out.println("month " + date.getMonth() +
				    " day " + date.getDay() + " year " + date.getYear());
		 System.out.println(cal.getTime().toString());
		 System.out.println("date short = " + date.getDate());
	}
	 
	public int getSortKey() {
		if (transSortKey <= 0) {
			// Year, month and day sit in separate decimal places, e.g. 2010-12-31 gives 20101131,
			// so key order matches calendar order.
			transSortKey = (getYear() * 10000 + getMonth() * 100 + getDay());
		}
		return transSortKey;
	}
	
	public int compare(ShortDate oo1, ShortDate oo2) {
		// Positive when oo2 is later; compareTo passes this as oo1, so it returns a positive
		// number when the other date is later.
		return (oo2.getSortKey() - oo1.getSortKey());
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// equals compares sort keys built from the same packed fields, so equal dates share this
		// hash.
		return date;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if (o instanceof ShortDate) {
			return (compareTo((ShortDate)o) == 0);
		} else {
			return false;
		}
	}
	
	public int compareTo(ShortDate o) {
		return compare(this, o);
	}
}
