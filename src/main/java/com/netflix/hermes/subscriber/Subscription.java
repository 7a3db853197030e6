/*
 * Tracks one consumer's subscription to a topic: its status, its last error and stack trace, and
 * for each of the notify, fetch and consume steps, the latest time, version and a running count.
 * The fields are volatile or atomic, so updates from one thread are seen by others. They are set
 * one at a time, though, so a reader may see a version from one round and a time from another.
 * Times are ISO 8601 text from TimeUtil. Subclasses supply waitInitUpdate.
 */
package com.netflix.hermes.subscriber;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import com.netflix.hermes.util.TimeUtil;

/**
 * A consumer's subscription to a topic: its state and what it was last notified of, fetched and
 * consumed.
 */
public abstract class Subscription {

	/**
	 * Callers set the status directly; nothing here enforces the order of these steps.
	 */
	public enum SubscriptionStatus {
		started, scheduled, notified, fetched, consumed
	}

	/**
	 * The error stays OK until a caller sets another value, and it stays set until a caller
	 * changes it again.
	 */
	public enum SubscriptionError {
		OK, NullDataPointer, IllFormattedDataPointer, FailedToRetrieveDeltaList, ContentNotFound, MetaDataNotFound, FailToRetrieveData, ConsumeError
	}

	protected final String topic;

	private volatile SubscriptionStatus status = SubscriptionStatus.started;
	private volatile SubscriptionError error = SubscriptionError.OK;
	/**
	 * Starts as an empty string, as do the times and versions below, so getters and toString give
	 * null only after a setter passes null.
	 */
	private volatile String stackTrace = "";
	private volatile String lastNotifiedTime = "";
	private volatile String lastNotifiedVersion = "";
	private volatile String lastFetchedTime = "";
	private volatile String lastFetchedVersion = "";
	private volatile String lastConsumedTime = "";
	private volatile String lastConsumedVersion = "";
	/**
	 * Each increment adds one and returns the new count, for example 1 on the first notification.
	 * Nothing here resets a counter.
	 */
	private final AtomicLong notifiedCounter = new AtomicLong();
	private final AtomicLong fetchedCounter = new AtomicLong();
	private final AtomicLong consumedCounter = new AtomicLong();

	public Subscription(String topic) {
		this.topic = topic;
	}

	/** Blocks until the first data is consumed, at most waitTime ms. */
	public abstract void waitInitUpdate(long waitTime) throws TimeoutException;

	public String getTopic() { return topic; }
	public SubscriptionStatus getStatus() { return status; }
	public void setStatus(SubscriptionStatus status) { this.status = status; }
	public SubscriptionError getError() { return error; }
	public void setError(SubscriptionError error) { this.error = error; }
	public String getStackTrace() { return stackTrace; }
	public void setStackTrace(String stackTrace) { this.stackTrace = stackTrace; }
	public String getLastNotifiedTime() { return lastNotifiedTime; }
	public void updateLastNotifiedTime() { lastNotifiedTime = TimeUtil.getCurrentTimeInISO8601Format(); }
	public String getLastNotifiedVersion() { return lastNotifiedVersion; }
	public void setLastNotifiedVersion(String version) { lastNotifiedVersion = version; }
	public void updateLastFetchedTime() { lastFetchedTime = TimeUtil.getCurrentTimeInISO8601Format(); }
	public void setLastFetchedVersion(String version) { lastFetchedVersion = version; }
	public void updateLastConsumedTime() { lastConsumedTime = TimeUtil.getCurrentTimeInISO8601Format(); }
	public String getLastConsumedVersion() { return lastConsumedVersion; }
	public void setLastConsumedVersion(String version) { lastConsumedVersion = version; }
	public long incrementNotifiedCounter() { return notifiedCounter.incrementAndGet(); }
	public long incrementFetchedCounter() { return fetchedCounter.incrementAndGet(); }
	public long incrementConsumedCounter() { return consumedCounter.incrementAndGet(); }

	@Override
	public String toString() {
		// Shows each step's version with its count, for example notified=v3(3); the times and the
		// stack trace are left out.
		return String.format("Subscription[topic=%s, status=%s, error=%s, notified=%s(%d), fetched=%s(%d), consumed=%s(%d)]", topic, status,
				error, lastNotifiedVersion, notifiedCounter.get(), lastFetchedVersion, fetchedCounter.get(), lastConsumedVersion,
				consumedCounter.get());
	}
}
