/*
 * Holds one named integer counter with an optional country id, on top of the bucket and flush
 * timestamps from FlushableEntry. The value sits in an AtomicInteger, so addValue can run from
 * several threads without a lock. The @Column getters expose the name, the current value and the
 * country id, and the static host name is read once when the class loads.
 */
package com.netflix.logging.dto;

import com.netflix.logging.annotations.Annotatable;
import com.netflix.logging.annotations.Column;
import com.netflix.logging.annotations.EventType;
import com.netflix.logging.annotations.StaticColumn;
import com.netflix.logging.annotations.Table;
import com.netflix.logging.util.LoggingUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * Store for a named counter at a specific point of recording. Used to encapsulate
 * the value and country associated with the recording.
 */

@EventType(value = "COUNTER_EVENTS")
@Table(value = "COUNTERS")
public class CountEntry extends FlushableEntry implements Annotatable {
	private String mName;
	private AtomicInteger mValue = new AtomicInteger();
	private int countryId;
	@StaticColumn(value = "HOSTNAME")
	public static String hostName = LoggingUtil.getHostName();
	
	/**
	 * countryId stays 0 with this constructor.
	 */
	public CountEntry(String name, int value) {
	    mName = name;
	    mValue.set(value);
	}
	
	public CountEntry(String name, int value,int countryId) {
	    mName = name;
	    mValue.set(value);
	    this.countryId=countryId;
	}
	
	@Column(value = "NAME")
	public String getName() {
		// Names over 256 characters are cut to their first 255; a name of exactly 256 passes
		// unchanged.
		if(mName!=null && mName.length()>256){
			return mName.substring(0,255);
		}
		else
			return mName;
		
	}
	 
	@Column(value = "VALUE")
	public int getValue() {
	    return mValue.get();
	}
	
	@Column(value = "COUNTRY_ID")
	public int getCountryId() {
		return countryId;
	}
	
	
	/**
	 * Returns the total after the increment, e.g. 5 plus 3 gives 8.
	 */
	public int addValue(int increment) {
	    return mValue.addAndGet(increment);
	}

	/**
	 * Leaves the name null and the value and country id at 0.
	 */
	public CountEntry() {}
}
