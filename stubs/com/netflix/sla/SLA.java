// Stand-in for the outside SLA library: the latencies of one SLA alias over the last minute and
// the long-term median, computed from the data points recorded through SLADataPoint.
package com.netflix.sla;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SLA {

    private static final long MINUTE = 60 * 1000L;
    private static final int LONG_TERM_SAMPLES = 1000;

    private final LinkedList<long[]> lastMinute = new LinkedList<long[]>(); // {time, latency, success}
    private final LinkedList<Long> longTerm = new LinkedList<Long>();
    private long successes;
    private long failures;

    synchronized void record(long latency, boolean success) {
        long now = System.currentTimeMillis();
        lastMinute.add(new long[] {now, latency, success ? 1 : 0});
        longTerm.add(latency);
        if (longTerm.size() > LONG_TERM_SAMPLES) {
            longTerm.removeFirst();
        }
        if (success) {
            successes++;
        } else {
            failures++;
        }
        expire(now);
    }

    private void expire(long now) {
        Iterator<long[]> it = lastMinute.iterator();
        while (it.hasNext() && it.next()[0] < now - MINUTE) {
            it.remove();
        }
    }

    private synchronized List<Long> lastMinuteLatencies() {
        expire(System.currentTimeMillis());
        List<Long> latencies = new ArrayList<Long>();
        for (long[] p : lastMinute) {
            latencies.add(p[1]);
        }
        Collections.sort(latencies);
        return latencies;
    }

    private static long percentile(List<Long> sorted, double percent) {
        if (sorted.isEmpty()) {
            return 0;
        }
        int index = (int) Math.ceil(percent / 100.0 * sorted.size()) - 1;
        return sorted.get(Math.max(0, Math.min(index, sorted.size() - 1)));
    }

    public int getCallsLastMin() {
        return lastMinuteLatencies().size();
    }

    public long getPercentile_99_5LastMin() {
        return percentile(lastMinuteLatencies(), 99.5);
    }

    public long getPercentile_99LastMin() {
        return percentile(lastMinuteLatencies(), 99);
    }

    public long getPercentile_90LastMin() {
        return percentile(lastMinuteLatencies(), 90);
    }

    public long getMaxLatencyLastMin() {
        return percentile(lastMinuteLatencies(), 100);
    }

    public synchronized long longTermMedianLatency() {
        List<Long> sorted = new ArrayList<Long>(longTerm);
        Collections.sort(sorted);
        return percentile(sorted, 50);
    }

    public synchronized long getSuccessCount() {
        return successes;
    }

    public synchronized long getFailureCount() {
        return failures;
    }
}
