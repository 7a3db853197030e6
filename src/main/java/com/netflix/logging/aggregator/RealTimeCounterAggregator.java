/*
 * Counter aggregator variant that uses realtime count entries with five-second buckets and
 * five-second flushes. It writes each non-zero entry through its own logger's logEvent rather than
 * LogManager's counter path. It has its own singleton, separate from the CounterAggregator
 * instance.
 */
package com.netflix.logging.aggregator;

import com.netflix.config.FastProperty;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.dto.CountEntry;
import com.netflix.logging.dto.FlushableEntry;
import com.netflix.logging.dto.RealtimeCountEntry;

import java.io.PrintWriter;

public class RealTimeCounterAggregator extends CounterAggregator {
	/**
	 * With both intervals at 5000 ms, init computes 5000 / 5000 + 1 = 2 buckets.
	 */
	private static final FastProperty.StringProperty BUCKET_INTERVAL_MS = new FastProperty.StringProperty(
			"netflix.logging.counter.realTimeBucketIntervalMs", "5000"); // 5
																			// Seconds
	private static final FastProperty.StringProperty FLUSH_INTERVAL_MS = new FastProperty.StringProperty(
			"netflix.logging.counter.realTimeFlushIntervalMs", "5000"); // 5
																		// Seconds

	private static final ILog log = LogManager.getLogger(RealTimeCounterAggregator.class);

    private static RealTimeCounterAggregator realtimeCounterAggregator = new RealTimeCounterAggregator();
    
	public static RealTimeCounterAggregator getInstance() {
		return realtimeCounterAggregator;
	}
	
	private RealTimeCounterAggregator() {
        super();
    }

	@Override
	void logEvent(FlushableEntry entry) {
		RealtimeCountEntry countEntry = (RealtimeCountEntry) entry;
		if (countEntry == null || countEntry.getValue() == 0) {
			return;
		}

		log.logEvent(countEntry);
	}

	/**
	 * Prints an HTML heading and the header row of a table with bucket time, name, country and
	 * count columns; the final row tag is left open for the rows that follow.
	 */
	void outputHeader(PrintWriter out) {
		out.println("<h3>Realtime Counters</h3>");
		out
				.println("<table class='list' cellspacing=0><tr><th class='list'>Bucket Time</th><th class='list'>Name</th><th class='list'>Country</th><th class='rightmost'>Count</th></tr><tr>");
	}

	@Override
	protected CountEntry createCountEntry(String name, int countryId) {
		// Creating RealtimeCountEntry objects here is what lets the cast in logEvent succeed for
		// entries added through increment.
		return new RealtimeCountEntry(name, countryId);
	}
	
    @Override
    public void start() {
       super.init(Long.valueOf(BUCKET_INTERVAL_MS.get()),Long.valueOf(FLUSH_INTERVAL_MS.get()));
    }
}
