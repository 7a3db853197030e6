/*
 * Turns a finished Harness into a flat, name-sorted table of values for reporting. The constructor
 * reads, once, the error and timeout counts, the request-time statistics and the thread, heap and
 * non-heap samples, then freezes them in a sorted map. Later changes to the harness are not
 * reflected. getFieldNames and getValue let a caller print the table row by row in key order.
 */
package com.netflix.harness;

import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math.stat.descriptive.StatisticalSummary;
import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class HarnessSummary<R>
{
    private final Map<String, Object>      results;
    private final Harness<R>               harness;

    public static <R> HarnessSummary<R> make(Harness<R> harness)
    {
        return new HarnessSummary<>(harness);
    }

    public HarnessSummary(Harness<R> harness)
    {
        this.harness = harness;

        SummaryStatistics statistics = harness.getStatistics();
        Map<String,Object> localResults = Maps.newHashMap();
        StatisticalSummary summary = statistics.getSummary();
        localResults.put("Errors", harness.getErrors().size());
        localResults.put("Timeouts", harness.getTimeoutQty());
        // Harness stores nanoseconds, and these are truncated to whole milliseconds: for example,
        // a sum of 2,750,000 ns becomes 2. With no successful request, min, max and mean are NaN,
        // and the long cast turns them into 0.
        localResults.put("Total Time", TimeUnit.MILLISECONDS.convert((long)summary.getSum(), TimeUnit.NANOSECONDS));
        localResults.put("Min Time", TimeUnit.MILLISECONDS.convert((long)summary.getMin(), TimeUnit.NANOSECONDS));
        localResults.put("Max Time", TimeUnit.MILLISECONDS.convert((long)summary.getMax(), TimeUnit.NANOSECONDS));
        localResults.put("Mean Time", TimeUnit.MILLISECONDS.convert((long)summary.getMean(), TimeUnit.NANOSECONDS));
        // Unlike the times above, variance stays in nanoseconds squared and is not converted.
        localResults.put("Variance Time", summary.getVariance());

        outputSampler(localResults, "Threads", harness.getThreadStats());
        outputSampler(localResults, "Heap", harness.getHeapMemoryStats());
        outputSampler(localResults, "Non-heap", harness.getNonHeapMemoryStats());
        // Keys sort in natural String order, so the table layout is stable: for example, "Max
        // Heap" comes before "Max Threads", which comes before "Max Time".
        results = ImmutableSortedMap.copyOf(localResults);
    }

    public Harness<R> getHarness()
    {
        return harness;
    }

    public Collection<String>  getFieldNames()
    {
        return ImmutableSortedSet.copyOf(results.keySet());
    }

    public String  getValue(String fieldName)
    {
        // String.valueOf turns an unknown field name into the text "null" instead of throwing.
        return String.valueOf(results.get(fieldName));
    }

    private void outputSampler(Map<String, Object> results, String name, SummaryStatistics stats)
    {
        // Each sampler series adds three keys built from a prefix and the name, for example "Min
        // Heap", "Max Heap" and "Mean Heap". With no samples these values are NaN.
        results.put("Min " + name, stats.getMin());
        results.put("Max " + name, stats.getMax());
        results.put("Mean " + name, stats.getMean());
    }
}
