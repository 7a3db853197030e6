/*
 * Keeps one short-interval tracer aggregator that reuses TracerAggregator's bucketing and
 * "name:countryId" keys. It creates RealtimeTracerEntry objects, writes flushed buckets through
 * its own logger and renders them with the real-time HTML visitor. start reads the bucket and
 * flush intervals, 5000 ms each by default, and passes them to the inherited init.
 */
package com.netflix.logging.aggregator;

import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;
import com.netflix.logging.aggregator.visitors.RealTimeTracerHtmlVisitorImpl;
import com.netflix.logging.dto.FlushableEntry;
import com.netflix.logging.dto.RealtimeTracerEntry;
import com.netflix.logging.dto.TracerEntry;

import java.io.PrintWriter;

/**
 * Class used to manage the aggregation of real time tracer data.
 */
public class RealTimeTracerAggregator extends TracerAggregator
{
    /**
     * Read as a string and parsed with Long.valueOf in start, so a non-numeric value makes start
     * throw NumberFormatException.
     */
    private static final FastProperty.StringProperty BUCKET_INTERVAL_MS = new FastProperty.StringProperty(
            "netflix.logging.tracer.realTimeBucketIntervalMs", "5000");
    private static final FastProperty.StringProperty FLUSH_INTERVAL_MS = new FastProperty.StringProperty(
            "netflix.logging.tracer.realTimeFlushIntervalMs", "5000");
    private static final ILog log = LogManager.getLogger(RealTimeTracerAggregator.class);
    /**
     * Built eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static RealTimeTracerAggregator realtimeTracerAggregator = new RealTimeTracerAggregator();

    public static RealTimeTracerAggregator getInstance()
    {
        return realtimeTracerAggregator;
    }

    private RealTimeTracerAggregator()
    {
        // Constructor is private to guarantee singleton
    }

    public void writeToHtml(PrintWriter out, boolean fullNames)
    {
        accept(new RealTimeTracerHtmlVisitorImpl(out, fullNames));
    }

    @Override
    public void aggregate(Tracer tracer)
    {
        super.aggregate(tracer);
    }

    void logEvent(FlushableEntry entry)
    {
        RealtimeTracerEntry tracerEntry = (RealtimeTracerEntry) entry;

        // A null entry passes the cast above unchanged, so this check still matters; entries with
        // no points write no log line.
        if (tracerEntry == null || tracerEntry.getNumPoints() == 0)
        {
            return;
        }

        // Output the bucketed information to the log
        log.logEvent(tracerEntry);
    }

    @Override
    public TracerEntry getValue(String name, NetflixConfiguration.CountryEnum country)
    {
        // Reads the current bucket only, keyed by the name, a colon and country.key(); a missing
        // key gives null.
        return (TracerEntry) mBucketMap[currentBucket].get(name + ":" + country.key());
    }

    /**
     * Generally overridden to provide an extension to an aggregator specific to a given domain.
     * 
     * @param name
     * @param countryId
     */
    protected TracerEntry createNewTracerEntry(String name, int countryId)
    {
        // The inherited aggregate calls this on the first point for a name and country pair, so
        // bucket entries are RealtimeTracerEntry objects that logEvent can cast back.
        return new RealtimeTracerEntry(name, countryId);
    }

    public void start()
    {
        super.init(Long.valueOf(BUCKET_INTERVAL_MS.get()), Long.valueOf(FLUSH_INTERVAL_MS.get()));
    }
}
