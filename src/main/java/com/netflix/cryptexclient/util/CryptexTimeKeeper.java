/*
 * Supplies either a fixed timestamp given at construction or, when built with no argument, the
 * live system clock read again on each call.
 */
package com.netflix.cryptexclient.util;

import java.util.Calendar;
import java.util.Date;

public class CryptexTimeKeeper {

	private final Long timeMillis;

	public CryptexTimeKeeper() {
		this.timeMillis = null;
	}

	public CryptexTimeKeeper(long timeMillis) {
		//we can't allow negative values because we base our timestamps on the system.currentTimeMillis() method
		if (timeMillis <= 0 || timeMillis > (System.currentTimeMillis() + 10000)) {
			// Reached for zero, for negatives, or for more than 10000 ms past the current clock:
			// with the clock at 1,000,000 ms, 1,010,000 passes but 1,010,001 throws.
			throw new IllegalArgumentException("provided millis argument out of bounds: " + timeMillis);
		}
		this.timeMillis = new Long(timeMillis);
	}

	public long getTimeMillis() {
		if (timeMillis == null) {
			return System.currentTimeMillis();
		} else {
			return timeMillis;
		}
	}

	public Date getDate() {
		Calendar cal = Calendar.getInstance();
		if (timeMillis == null) {
			cal.setTimeInMillis(System.currentTimeMillis());
		} else {
			cal.setTimeInMillis(timeMillis);
		}
		return cal.getTime();
	}
}
