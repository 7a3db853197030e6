/*
 * Writes each tracer entry as one JSON object inside the base visitor's "buckets" array. The
 * object carries the bucket hour, name, decoded country code, point count, mean, percentiles,
 * median, min, max and eight histogram counts keyed by their range labels.
 */
package com.netflix.logging.aggregator.visitors;

import com.netflix.logging.aspects.CountryUtil;
import com.netflix.logging.dto.TracerEntry;

import java.io.PrintWriter;

/**
 * Type TracerJsonVisitorImpl
 */
public class TracerJsonVisitorImpl extends AbstractJsonVisitorImpl
{
    public TracerJsonVisitorImpl(PrintWriter out, boolean fullNames)
    {
        super(out, fullNames);
    }

    public void beginEntry(Object e, String hour)
    {
    	super.beginEntry(e, hour);
        TracerEntry entry = (TracerEntry) e;
        String name = entry.getName();

        // Fields follow the order of the HTML tracer table. Every value is a quoted string after
        // formatting, so a count of 1234 appears as "count":"1,234" in a comma-grouping locale,
        // not as a JSON number. Each value must be non-null, since valuePair calls toString on it.
        out.print(valuePair("hour", hour)
                    + "," + valuePair("name", name)
                    + "," + valuePair("country", CountryUtil.decodeCountryCode(entry.getCountryId()))
                    + "," + valuePair("count", formatter.format(entry.getNumPoints()))
                    + "," + valuePair("mean", formatter.format(entry.getMean()))
                    + "," + valuePair("pct99", formatter.format(entry.getPercentile99()))
                    + "," + valuePair("pct95", formatter.format(entry.getPercentile95()))
                    + "," + valuePair("median", formatter.format(entry.getMedian()))
                    + "," + valuePair("min", formatter.format(entry.getMin()))
                    + "," + valuePair("max", formatter.format(entry.getMax()))
                    + "," + valuePair("<10", formatter.format(entry.getHist1()))
                    + "," + valuePair("10-50", formatter.format(entry.getHist2()))
                    + "," + valuePair("50-100", formatter.format(entry.getHist3()))
                    + "," + valuePair("100-500", formatter.format(entry.getHist4()))
                    + "," + valuePair("500-1000", formatter.format(entry.getHist5()))
                    + "," + valuePair("1000-5000", formatter.format(entry.getHist6()))
                    + "," + valuePair("5000-10000", formatter.format(entry.getHist7()))
                    + "," + valuePair(">10000", formatter.format(entry.getHist8()))
                );
    }
}
