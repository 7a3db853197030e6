/*
 * Keeps request entries and compiled wildcard patterns in two concurrent maps under the same key,
 * and evicts entries whose last access is older than a configurable interval. put writes both
 * maps. A timer task every 30 seconds removes stale entries from both. getAllPatterns and
 * getAllRequestKeys return live views of the maps rather than snapshots.
 */
package com.netflix.logging;

import com.netflix.config.FastProperty.IntProperty;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

class RTARequestCache {
	private static final int RTA_REQUEST_EXPIRATION_TIMER_INTERVAL = 30 * 1000;
	private Map<String, RTARequest> rtaRequestMap = new ConcurrentHashMap<String, RTARequest>();
	private Map<String, Pattern> rtaRequestPatternMap = new ConcurrentHashMap<String, Pattern>();
	private static final IntProperty RTA_REQUEST_EXPIRATION_INTERVAL = new IntProperty("netflix.logging.rtaRequestExpirationIntervalMs", 15 * 60 * 1000);
	private static final String RTA_REQUEST_EXPIRATION_TIMER = "RTARequestExpirationTimer";
	/**
	 * The timer is static and shared, and each constructed cache adds its own expiration task to
	 * it.
	 */
	private static final Timer rtaRequestExpirationTimer = new Timer(RTA_REQUEST_EXPIRATION_TIMER, true);
	private static final ILog logger = LogManager.getLogger(RTARequestCache.class);
	
	RTARequestCache() {
		//Schedule the timer to expire cache
		rtaRequestExpirationTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
	    			expireRTARequestsIfEligible();
    			} catch (Throwable e) {
	        		logger.error("Could not expire RTA requests from the cache : ", e);
    			}
				
			}
		}, new Date(System.currentTimeMillis()), RTA_REQUEST_EXPIRATION_TIMER_INTERVAL);
	}
	
	private void expireRTARequestsIfEligible() {
		Iterator<Entry<String, RTARequest>> it = rtaRequestMap.entrySet().iterator();
		int expirationInterval = RTA_REQUEST_EXPIRATION_INTERVAL.get();
		long currentTime = System.currentTimeMillis();
		while(it.hasNext()) {
			Entry<String,RTARequest> entry = it.next();
			RTARequest rtaPatternData = entry.getValue();
			// With the default 900000 ms interval and a current time of 1,000,000,000, entries
			// last accessed before 999,100,000 are removed; ConcurrentHashMap iterators support
			// remove and do not throw on concurrent puts.
			if (rtaPatternData.getLastAccessInMs() < currentTime - expirationInterval) {
				it.remove();
				rtaRequestPatternMap.remove(rtaPatternData.getRtaKey());
			}
		}
	}
	RTARequest get(String key) {
		return rtaRequestMap.get(key);
	}

	void put(String key, RTARequest patternData) {
		// Only "*" acts as a wildcard: "svc*" is quoted to \Qsvc*\E and then becomes
		// \Qsvc\E(.)*\Q\E, matching a literal "svc" followed by anything.
		String patternString = Pattern.quote(key);
		if (patternString.contains("*")) {
			patternString = patternString.replace("*", "\\E(.)*\\Q");
		}
		logger.infof("Compiling the Pattern String : %s for a potential match later", patternString);
		logger.infof("Storing the RTA key in the cache : %s", key);
		Pattern pattern = Pattern.compile(patternString);
		rtaRequestMap.put(key, patternData);
		rtaRequestPatternMap.put(key, pattern);
	}
	
	Collection<Entry<String, Pattern>> getAllPatterns() {
		return rtaRequestPatternMap.entrySet();
	}
	
	Collection<String> getAllRequestKeys() {
		return rtaRequestMap.keySet();
	}
}
