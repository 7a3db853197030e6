/*
 * Holds one request key, its token map and a last-access time in epoch milliseconds, set at
 * construction, which RTARequestCache compares against its expiration interval to evict the entry.
 */
package com.netflix.logging;

import java.util.Map;

public class RTARequest {
	
	private Map<String, String> rtaRequestMap;
	private String rtaKey;
	private long lastAccessInMs;
	
	/**
	 * With this constructor the request map stays null.
	 */
	public RTARequest(String rtaKey) {
		this.rtaKey = rtaKey;
		this.lastAccessInMs = System.currentTimeMillis();
	}
	
	public RTARequest(String rtaKey, Map<String, String> rtaRequestMap) {
		this.rtaKey = rtaKey;
		this.rtaRequestMap = rtaRequestMap; 
		this.lastAccessInMs = System.currentTimeMillis();
	}
	
	public String getRtaKey() {
		return rtaKey;
	}
	
	public void setRtaKey(String rtaKey) {
		this.rtaKey = rtaKey;
	}
	
	public long getLastAccessInMs() {
		return lastAccessInMs;
	}
	public void setLastAccessInMs(long lastAccessInMs) {
		this.lastAccessInMs = lastAccessInMs;
	}
	
	public Map<String, String> getRtaRequestMap() {
		return rtaRequestMap;
	}
}
