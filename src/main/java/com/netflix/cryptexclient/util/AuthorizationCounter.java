/*
 * Keeps one pair of thread-safe counters, total attempts and failures, for each key sensitivity
 * level, and each enum constant carries its own monitor name. Callers pick the constant for a
 * key's level, call incrementTotal for every attempt and incrementFailure for each failure.
 * registerAll and unregisterAll hand every constant to the shared MonitorRegistry so that the
 * annotated getters are exposed as monitored values.
 */
package com.netflix.cryptexclient.util;

import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.monitoring.MonitorId;
import com.netflix.monitoring.MonitorRegistry;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A counter class that provides a simple interface to track successful and unsuccessful authorizations for operations against a particular key's metadata.
 */

public enum AuthorizationCounter {

	HIGH_SENSITIVITY("Authorization_Counter_High_Sensitivity_Keys"),
	MEDIUM_SENSITIVITY("Authorization_Counter_Medium_Sensitivity_Keys"),
	LOW_SENSITIVITY("Authorization_Counter_Low_Sensitivity_Keys");

	@MonitorId
	private String counterName;

	public String getCounterName() {
		return counterName;
	}

	private AuthorizationCounter(String theCounterName) {
		counterName = theCounterName;
	}

	/**
	 * Counts only grow, and nothing here resets them, so the getters report running totals since
	 * the enum was loaded.
	 */
	private AtomicLong totalCount = new AtomicLong(0);

	@Monitor(type = DataSourceType.DERIVE, dataSourceName = "totalCount")
	public long getTotalCount() {
		return totalCount.get();
	}

	private AtomicLong failureCount = new AtomicLong(0);

	@Monitor(type = DataSourceType.DERIVE, dataSourceName = "failureCount")
	public long getFailureCount() {
		return failureCount.get();
	}

	public void incrementTotal() {
		totalCount.incrementAndGet();
	}

	public void incrementFailure() {
		failureCount.incrementAndGet();
	}

	public static void registerAll() {
		for (AuthorizationCounter counter : AuthorizationCounter.values()) {
			MonitorRegistry.getInstance().registerObject(counter);
		}
	}

	public static void unregisterAll() {
		for (AuthorizationCounter counter : AuthorizationCounter.values()) {
			MonitorRegistry.getInstance().unRegisterObject(counter);
		}
	}
}
