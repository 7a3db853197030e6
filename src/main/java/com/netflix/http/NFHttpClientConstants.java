/*
 * Public mutable defaults for idle-connection handling in milliseconds: the idle check task is
 * off, and both its repeat interval and the idle time are 30000 ms.
 */
package com.netflix.http;

public class NFHttpClientConstants {
	public static boolean DEFAULT_CONNECTIONIDLE_TIMETASK_ENABLED = false;

	public static int DEFAULT_CONNECTION_IDLE_TIMERTASK_REPEAT_IN_MSECS = 1000 * 30;

	public static int DEFAULT_CONNECTIONIDLE_TIME_IN_MSECS = 1000 * 30;

	/**
	 * 1000 × 30 × 10 gives 300000 ms, five minutes.
	 */
	public static int DEFAULT_CONNECTION_MAXAGE_IN_MSECS = 1000 * 30 * 10;
	
}
