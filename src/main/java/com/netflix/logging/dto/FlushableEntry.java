/*
 * Base for the counter and tracer entries. It carries the time bucket a sample belongs to, the
 * bucket length in milliseconds and the flush time, each set through a plain setter and read
 * through an @Column getter.
 */
package com.netflix.logging.dto;

import com.netflix.logging.annotations.Column;

import java.sql.Timestamp;

public class FlushableEntry implements Cloneable {
	private Timestamp bucketTimestamp;
	private long cacheIntervalMs;
	private Timestamp flushTimestamp;
	
	@Column(value = "ROLLUP_TIMESTAMP")
	public Timestamp getBucketTimestamp() {
		return bucketTimestamp;
	}
	public void setBucketTimestamp(Timestamp bucketTimestamp) {
		this.bucketTimestamp = bucketTimestamp;
	}
	
	@Column(value = "BUCKET_DURATION_MS")
	public long getCacheIntervalMs() {
		return cacheIntervalMs;
	}
	public void setCacheIntervalMs(long cacheIntervalMs) {
		this.cacheIntervalMs = cacheIntervalMs;
	}
	
	@Column(value = "FLUSH_TIMESTAMP")
	public Timestamp getFlushTimestamp() {
		return flushTimestamp;
	}
	public void setFlushTimestamp(Timestamp flushTimestamp) {
		this.flushTimestamp = flushTimestamp;
	}
	
	/**
	 * Object.clone copies fields shallowly, so a clone of a subclass shares its atomic counters
	 * and histogram arrays with the source; the catch cannot fire because the class implements
	 * Cloneable.
	 */
	public Object clone() {
        try {
            return super.clone();
        } catch(CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
			
}
