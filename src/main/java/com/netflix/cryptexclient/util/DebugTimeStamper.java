/*
 * Measures elapsed time between calls for debug logging. Each stamp method logs the interval since
 * construction, since the last stamp or since the last reset, and then restarts the interval, so
 * successive stamps on one instance chain one after another.
 */
package com.netflix.cryptexclient.util;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

public class DebugTimeStamper {

	private static final ILog logger = LogManager.getLogger(DebugTimeStamper.class);

	private long time;

	public DebugTimeStamper() {
		time = System.nanoTime();
	}

	/**
	 * Stamps in nanoseconds.
	 */
	public long debugNanoStamp() {
		long difference = System.nanoTime() - time;
		logger.infof("NanoTime passed since last stamp: %d", difference);
		// The clock is read again after logging, so the time spent logging is left out of the next
		// interval.
		time = System.nanoTime();
		return difference;
	}

	/**
	 * Stamps in microseconds.
	 */
	public long debugMicroStamp() {
		long difference = (System.nanoTime() - time) / 1000L;
		logger.infof("MicroTime passed since last stamp: %d", difference);
		time = System.nanoTime();
		return difference;
	}

	/**
	 * Stamps in milliseconds.
	 */
	public long debugMilliStamp(String label) {
		// Integer division truncates, so 1,999,999 ns gives 1 ms.
		long difference = (System.nanoTime() - time) / 1000L / 1000L;
		logger.infof("MillisTime passed since last stamp [%s]: %d", label, difference);
		time = System.nanoTime();
		return difference;
	}

	/**
	 * @see com.netflix.cryptexclient.util.DebugTimeStamper#debugMilliStamp(java.lang.String)
	 */
	public long debugMilliStamp() {
		return debugMilliStamp("null");
	}

	/**
	 * Resets the counter to the current time.
	 */
	public void reset() {
		time = System.nanoTime();
	}
}
