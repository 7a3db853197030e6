/*
 * Collects tracer durations into entries keyed by tracer name and country id, held in the current
 * bucket of the inherited bucket map. Each flushed entry that has data points goes to the log
 * manager. aggregate builds missing entries through the overridable createNewTracerEntry, so a
 * subclass can change the entry type without changing the aggregation. start reads hourly buckets
 * and a flush interval from properties and passes them to the inherited init. The getValue methods
 * read back from the current bucket only.
 */
package com.netflix.logging.aggregator;

import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;
import com.netflix.logging.aspects.CountryUtil;
import com.netflix.logging.aspects.LoggingAspect;
import com.netflix.logging.dto.FlushableEntry;
import com.netflix.logging.dto.TracerEntry;

import java.util.Comparator;

/**
 * Class used to manage the aggregation of tracer information.
 */
public class TracerAggregator extends Bucketer implements ITracerAggregator
{
    /**
     * Defaults to 3600000 ms, one hour per bucket, and is parsed with Long.valueOf in start.
     */
    private static final FastProperty.StringProperty BUCKET_INTERVAL_MS = new FastProperty.StringProperty("netflix.logging.tracer.bucketIntervalMs",
            "3600000");

    // 15 Minutes
    private static final FastProperty.StringProperty FLUSH_INTERVAL_MS = new FastProperty.StringProperty("netflix.logging.tracer.flushIntervalMs",
            "900000");
    /**
     * Eagerly created shared instance returned by getInstance; RealTimeTracerAggregator keeps a
     * separate instance of its own.
     */
    private static TracerAggregator tracerCacheManager = new TracerAggregator();

    protected TracerAggregator()
    {
        // This constructor is protected so that sub classes can inherit without
        // redefining base functionality.
    }

    public static TracerAggregator getInstance()
    {
        return tracerCacheManager;
    }

    public void aggregate(Tracer tracer)
    {
        int countryId = LoggingAspect.getOrSetCountryId();
        // The key joins the tracer name and the numeric country id with a ':' separator. For
        // example, "fetch" with id 12 gives "fetch:12".
        String entryName = tracer.getName() + ":" + countryId;

        if ((entryName == null) || (entryName.length() == 0))
        {
            return;
        }
        // Two threads can both miss here. putIfAbsent returns the entry stored first, or null when
        // this call's entry won, so the losing thread's new entry is dropped and both points land
        // in one entry.
        TracerEntry entry = (TracerEntry) mBucketMap[currentBucket].get(entryName);

        if (entry == null)
        {
            TracerEntry newEntry = createNewTracerEntry(tracer.getName(), countryId);

            entry = (TracerEntry) mBucketMap[currentBucket].putIfAbsent(entryName, newEntry);

            if (entry == null)
            {
                entry = newEntry;
            }
        }
        entry.addPoint(tracer.duration());
    }

    /**
     * Generally overridden to provide an extension to an aggregator specific to a given domain.
     * 
     * @param name
     * @param countryId
     */
    protected TracerEntry createNewTracerEntry(String name, int countryId)
    {
        return new TracerEntry(name, countryId);
    }

    void logEvent(FlushableEntry entry)
    {
        TracerEntry tracerEntry = (TracerEntry) entry;
        // The cast lets null through, so null and point-less entries are caught here and never
        // logged.
        if (tracerEntry == null || tracerEntry.getNumPoints() == 0)
        {
            return;
        }

        LogManager.getLogManager().logTracer(tracerEntry);
    }

    protected Comparator createEntryComparator()
    {
        return new Comparator()
        {
            public int compare(Object e1, Object e2)
            {
                // Orders entries by name, ignoring case; entries with the same name but different
                // countries compare as equal.
                return ((TracerEntry) e1).getName().compareToIgnoreCase(((TracerEntry) e2).getName());
            }
        };
    }

    @Deprecated
    public TracerEntry getValue(String name, NetflixConfiguration.CountryEnum country)
    {
        return (TracerEntry) mBucketMap[currentBucket].get(name + ":" + country.key());
    }
    
    public TracerEntry getValue(String name, String isoCountryCode)
    {
        // Turns the ISO code into the numeric id so the key has the same "name:id" form that
        // aggregate writes.
        int countryId = CountryUtil.decodeCountryId(isoCountryCode);
        return (TracerEntry) mBucketMap[currentBucket].get(name + ":" + countryId);
    }

    public void start()
    {
        super.init(Long.valueOf(BUCKET_INTERVAL_MS.get()), Long.valueOf(FLUSH_INTERVAL_MS.get()));
    }
}
