package com.netflix.akmsclient;

import com.netflix.logging.Counter;
import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.monitoring.MonitorId;
import com.netflix.monitoring.MonitorRegistry;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters available for the AKMS client.
 */
public enum AkmsClientCounter {

	KEY_REFRESHED("akmsclient.key.refreshed"),
	KEY_VALIDATION_FAILED("akmsclient.key.validation.failed"),
	AKMS_SERVER_POLLED("akmsclient.server.polled"),
	KEY_RETRIEVED("akmsclient.key.retrieved"),
	KEY_RETRIEVAL_FAILED("akmsclient.key.retrieval.failed")
	;

	@MonitorId
	private String counterName;
	/**
	 * Running total over every account and key description; per-account counts go only to Counter
	 * under the full name.
	 */
	private AtomicLong count = new AtomicLong(0);
	
	private AkmsClientCounter(String name) {
		this.counterName = name;
		// Runs once per constant when the enum is first loaded, so each counter registers itself
		// exactly once.
		MonitorRegistry.getInstance().registerObject(this);
	}
	
	@Monitor(dataSourceName = "count", type = DataSourceType.COUNTER)
    public long getCount(){
        return count.get();
    }

	public String getCounterName() {
		return counterName;
	}

	
	/**
	 * increment the counter for {@code keyDescription} and {@code accountName}
	 * @param accountName account name
	 * @param keyDescription description of key
	 */
	public void increment(String accountName, String keyDescription) {
		// For example, KEY_REFRESHED with "prod" and "aws" logs
		// "akmsclient.key.refreshed.prod.aws".
		String fullCounterName = String.format("%s.%s.%s", getCounterName(), accountName, keyDescription);
		Counter.increment(fullCounterName);
		count.incrementAndGet();
	}
	
	/**
	 * increment the counter for {@code accountName}
	 * @param accountName account name
	 */
	public void increment(String accountName) {
		String fullCounterName = String.format("%s.%s", getCounterName(), accountName);
		Counter.increment(fullCounterName);
		count.incrementAndGet();
	}

	
	
}
