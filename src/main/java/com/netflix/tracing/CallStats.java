/*
 * Keeps per-request-type call statistics: four atomic counters (errors, disconnects, SLA
 * violations, degraded responses), four running distributions of stage times that accumulate until
 * clear(), and a fixed-size DataDistribution buffer of recent total times that a DataPublisher
 * turns into percentiles on a timer. completed() is the single entry point for data; it converts
 * each request's nanosecond timings to milliseconds and feeds both kinds of distribution.
 * initialize() sizes the buffer from configuration, starts the publisher and registers the object
 * with MonitorRegistry so the @Monitor getters can be polled; shutdown() undoes this. Until
 * initialize() runs, dataDist is a placeholder holding a single value.
 */
package com.netflix.tracing;

import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.monitoring.MonitorId;
import com.netflix.monitoring.MonitorRegistry;
import com.netflix.server.context.RequestInfo;
import com.netflix.stats.distribution.DataDistribution;
import com.netflix.stats.distribution.DataPublisher;
import com.netflix.stats.distribution.Distribution;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Accepts stats for API calls and maintains a data distribution of response times.
 *
 */
public class CallStats
{
    private static final ILog LOGGER = LogManager.getLogger(CallStats.class);

    /**
     * Declaration order matters. makePercentValues builds PERCENTS in values() order, and
     * getTotalTimePercentile indexes the computed percentiles by ordinal(), so the code relies on
     * getPercentiles returning results in the order of the PERCENTS array it was given.
     */
    private enum Percent
    {
        //percent values to list
        TEN(10.0),
        TWENTY_FIVE(25.0),
        FIFTY(50.0),
        SEVENTY_FIVE(75.0),
        NINETY(90.0),
        NINETY_FIVE(95.0),
        NINETY_EIGHT(98.0),
        NINETY_NINE(99.0),
        NINETY_NINE_POINT_FIVE(99.5);

        //data value
        private double val;

        Percent(double val)
        {
            this.val = val;
        }

        public double getValue()
        {
            return val;
        }
    }

    /**
     * Copies each constant's value in declaration order, so index 0 holds 10.0 and index 8 holds
     * 99.5; a new constant lands at its declared position in both arrays.
     */
    private static double[] makePercentValues()
    {
        Percent[] percents = Percent.values();
        double[] p = new double[percents.length];
        for (int i = 0; i < percents.length; i++)
        {
            p[i] = percents[i].getValue();
        }
        return p;
    }

    //list of percentiles to calculate
    private static final double[] PERCENTS = makePercentValues();

    /**
     * Settings are looked up as PREFIX.name.suffix first, then PREFIX.suffix, so a setting for one
     * request type overrides the shared one.
     */
    private static final String PROP_PREFIX = "netflix.platform.requeststats";
    private static final String PROP_BUFFER_SIZE_SUFFIX = "buffer_size";
    private static final String PROP_PUBLISH_INTERVAL_SUFFIX = "publish_interval";

    /**
     * The publish default is a time in milliseconds; the buffer default below is a count of stored
     * values and only shares the number.
     */
    private static final int DEFAULT_PUBLISH_INTERVAL = 60 * 1000;    //1 minute
    private static final int DEFAULT_BUFFER_SIZE = 60 * 1000;

    /**
     * Identifies this object to MonitorRegistry; the same name also forms the per-instance
     * property keys and prefixes the log lines.
     */
    @MonitorId
    private final String name;

    //we set buffer size and init in initialize()
    private DataDistribution dataDist = new DataDistribution(1, PERCENTS);
    /**
     * Null means not initialized or already shut down; initialize() and shutdown() use it as their
     * guard, so neither does anything when repeated.
     */
    private DataPublisher publisher = null;

    //counters
    private final AtomicLong numErrors = new AtomicLong(0);
    /**
     * Atomic, so concurrent completed() calls can increment without locking.
     */
    private final AtomicLong numDisconnects = new AtomicLong(0);
    private final AtomicLong numSLAViolations = new AtomicLong(0);
    private final AtomicLong numDegraded = new AtomicLong(0);

    //distributions
    private final Distribution totalTimeDist = new Distribution();
    /**
     * Unlike dataDist, these hold every value noted since construction or the last clear(), not
     * only the most recent buffer.
     */
    private final Distribution deserializeDist = new Distribution();
    private final Distribution computeDist = new Distribution();
    private final Distribution serializeDist = new Distribution();

    /**
     * Create a new instrumented api call type.
     *
     * @param name of the call type
     */
    public CallStats(String name)
    {
        this.name = name;
    }

    /**
     * Initialize the call type.
     */
    public void initialize()
    {
        // Replacing dataDist discards the size-1 placeholder, so totals noted before this call do
        // not reach the published percentiles.
        if (publisher == null)
        {
            // The buffer is built before the publisher that reads it, and registration comes last
            // so monitors never see the placeholder paired with a running publisher.
            dataDist = new DataDistribution(getBufferSize(), PERCENTS);
            publisher = new DataPublisher(dataDist, getPublishIntervalMillis());
            publisher.start();
            MonitorRegistry.getInstance().registerObject(this);
        }
    }

    /**
     * Shutdown the call type.
     */
    public void shutdown()
    {
        // After this block publisher is null again, so a later initialize() builds a fresh buffer
        // and publisher and registers again.
        if (publisher != null)
        {
            MonitorRegistry.getInstance().unRegisterObject(this);
            publisher.stop();
            publisher = null;
        }
    }

    /**
     * Get the data buffer size.  This specifies how many most-recent calls
     * will be use to calculate the data distribution.
     */
    private int getBufferSize()
    {
        // Logged at every call, so the effective value, whether from the instance key, the shared
        // key or the default, shows up once per initialize().
        int n = getPropValue(PROP_BUFFER_SIZE_SUFFIX, DEFAULT_BUFFER_SIZE);
        LOGGER.info(name + ": Using buffer size of " + n);

        return n;
    }

    /**
     * Get how long to compute the data distribution before publishing.
     */
    private long getPublishIntervalMillis()
    {
        int n = getPropValue(PROP_PUBLISH_INTERVAL_SUFFIX, DEFAULT_PUBLISH_INTERVAL);
        LOGGER.info(name + ": Using publish interval of " + n);

        // The int setting widens to long; values above Integer.MAX_VALUE milliseconds cannot be
        // configured.
        return n;
    }

    /**
     * With name "search" and suffix "buffer_size", it tries
     * "netflix.platform.requeststats.search.buffer_size", then
     * "netflix.platform.requeststats.buffer_size", then returns defaultValue. Any exception from
     * getInt, such as a missing or non-integer key, falls through to the next step.
     */
    private int getPropValue(String suffix, int defaultValue)
    {
        try
        {
            NetflixConfiguration config = NetflixConfiguration.getInstance();

            //try most specific name (instance)
            String prop = PROP_PREFIX + "." + name + "." + suffix;
            try
            {
                return config.getInt(prop);
            }
            catch (Exception e)
            {
                //ignore
            }

            //try prefix
            prop = PROP_PREFIX + "." + suffix;
            try
            {
                return config.getInt(prop);
            }
            catch (Exception e)
            {
                //ignore
            }

            //done
            return defaultValue;
        }
        catch (Exception e)
        {
            // Only failures outside the two inner lookups reach here, such as getInstance()
            // throwing; they are logged and the default is used.
            LOGGER.error(e);
            return defaultValue;
        }
    }

    /**
     * Get the name of the request
     */
    public String getRequestName()
    {
        return name;
    }

    /**
     * Called when a new request completes.
     *
     * @param info information about the completed request
     */
    public void completed(RequestInfo info)
    {
        //counter stats
        if (!info.isSuccess())
        {
            // Each flag is checked on its own, so one request can raise several counters at once,
            // for example a failed request that was also disconnected.
            numErrors.incrementAndGet();
        }

        if (info.wasDisconnected())
        {
            numDisconnects.incrementAndGet();
        }

        if (info.wasSLAViolated())
        {
            numSLAViolations.incrementAndGet();
        }

        if (info.isDegraded())
        {
            numDegraded.incrementAndGet();
        }

        //time!
        dataDist.noteValue(RequestInfo.nanoToMillis(info.getTotalTime()));

        // The total time goes both to the recent buffer and to the all-time distribution. Every
        // call notes one total, including failed requests, which is why getNumCompleted can count
        // with totalTimeDist instead of a separate counter.
        totalTimeDist.noteValue(RequestInfo.nanoToMillis(info.getTotalTime()));
        deserializeDist.noteValue(RequestInfo.nanoToMillis(info.getDeserializationTime()));
        computeDist.noteValue(RequestInfo.nanoToMillis(info.getComputeTime()));
        serializeDist.noteValue(RequestInfo.nanoToMillis(info.getSerializationTime()));
    }

    /**
     * Clear any statistics that this call stats has collected.
     */
    public void clear()
    {
        //counters
        numErrors.set(0);
        numDisconnects.set(0);
        numSLAViolations.set(0);
        numDegraded.set(0);

        //dists
        totalTimeDist.clear();
        // dataDist is not cleared here, so the percentiles, the recent average and the sample size
        // keep their published values after clear().
        deserializeDist.clear();
        computeDist.clear();
        serializeDist.clear();
    }

    //
    // Server API
    //

    //
    // Aggregate communication method for all comm methods
    //

    @Monitor(dataSourceName = "NumCompleted",
             type = DataSourceType.COUNTER,
             description = "Number of requests completed, including failed requests")
    public long getNumCompleted()
    {
        // Derived from the value count of totalTimeDist, so clear() resets it along with the other
        // counters.
        return totalTimeDist.getNumValues();
    }

    /**
     * The counters only grow between clear() calls; the COUNTER type lets the monitoring side
     * report their change over time.
     */
    @Monitor(dataSourceName = "NumErrors",
             type = DataSourceType.COUNTER,
             description = "Number of failed requests")
    public long getNumErrors()
    {
        return numErrors.get();
    }

    @Monitor(dataSourceName = "NumDisconnect",
             type = DataSourceType.COUNTER,
             description = "Number of disconnect failures")
    public long getNumDisconnects()
    {
        return numDisconnects.get();
    }

    @Monitor(dataSourceName = "NumSLAViolations",
             type = DataSourceType.COUNTER,
             description = "Number of requests that exceeded the SLA")
    public long getNumSLAViolations()
    {
        return numSLAViolations.get();
    }

    @Monitor(dataSourceName = "NumDegraded",
             type = DataSourceType.COUNTER,
             description = "Number of requests that generated a degraded response")
    public long getNumDegraded()
    {
        return numDegraded.get();
    }

    /**
     * The deserialize and serialize getters read the all-time distributions, so they cover every
     * request since the last clear().
     */
    @Monitor(dataSourceName = "DeserializeTimeMillisAvg",
             type = DataSourceType.GAUGE,
             description = "Average deserialization time for a request, in milliseconds")
    public double getDeserializeTimeAvg()
    {
        return deserializeDist.getMean();
    }

    @Monitor(dataSourceName = "DeserializeTimeMillisMax",
             type = DataSourceType.GAUGE,
             description = "Max deserialization time for a request, in milliseconds")
    public double getDeserializeTimeMax()
    {
        return deserializeDist.getMaximum();
    }

    @Monitor(dataSourceName = "DeserializeTimeMillisMin",
             type = DataSourceType.GAUGE,
             description = "Min deserialization time for a request, in milliseconds")
    public double getDeserializeTimeMin()
    {
        return deserializeDist.getMinimum();
    }

    @Monitor(dataSourceName = "DeserializeTimeMillisStdDev",
             type = DataSourceType.INFORMATIONAL,
             description = "Standard Deviation in time to deserialize a result, in milliseconds")
    public double getDeserializeTimeStdDev()
    {
        return deserializeDist.getStdDev();
    }

    @Monitor(dataSourceName = "SerializeTimeMillisAvg",
             type = DataSourceType.GAUGE,
             description = "Average serialization time for a request, in milliseconds")
    public double getSerializeTimeAvg()
    {
        return serializeDist.getMean();
    }

    @Monitor(dataSourceName = "SerializeTimeMillisMax",
             type = DataSourceType.GAUGE,
             description = "Max serialization time for a request, in milliseconds")
    public double getSerializeTimeMax()
    {
        return serializeDist.getMaximum();
    }

    @Monitor(dataSourceName = "SerializeTimeMillisMin",
             type = DataSourceType.GAUGE,
             description = "Min serialization time for a request, in milliseconds")
    public double getSerializeTimeMin()
    {
        return serializeDist.getMinimum();
    }

    @Monitor(dataSourceName = "SerializeTimeMillisStdDev",
             type = DataSourceType.INFORMATIONAL,
             description = "Standard Deviation in time to serialize a result, in milliseconds")
    public double getSerializeTimeStdDev()
    {
        return serializeDist.getStdDev();
    }

    /**
     * These overall total-time values cover everything since the last clear(). TotalTimeMillisAvg
     * further down reports only the recent buffer.
     */
    @Monitor(dataSourceName = "OverallTotalTimeMillisAvg",
             type = DataSourceType.INFORMATIONAL,
             description = "Average total time for a request, in milliseconds")
    public double getTotalTimeAvg()
    {
        return totalTimeDist.getMean();
    }

    @Monitor(dataSourceName = "OverallTotalTimeMillisMax",
             type = DataSourceType.INFORMATIONAL,
             description = "Max total time for a request, in milliseconds")
    public double getTotalTimeMax()
    {
        return totalTimeDist.getMaximum();
    }

    @Monitor(dataSourceName = "OverallTotalTimeMillisMin",
             type = DataSourceType.INFORMATIONAL,
             description = "Min total time for a request, in milliseconds")
    public double getTotalTimeMin()
    {
        return totalTimeDist.getMinimum();
    }

    @Monitor(dataSourceName = "OverallTotalTimeMillisStdDev",
             type = DataSourceType.INFORMATIONAL,
             description = "Standard Deviation in total time to handle a request, in milliseconds")
    public double getTotalTimeStdDev()
    {
        return totalTimeDist.getStdDev();
    }

    //
    // Stats from the recording buffer
    //

    /**
     * Get the number of data points used for the percentile calculation.
     */
    @Monitor(dataSourceName = "TotalTimePercentileNumValues",
             type = DataSourceType.GAUGE,
             description = "The number of data points used to compute the currently reported percentile values")
    public int getTotalTimePercentileNumValues()
    {
        // Reads dataDist, whose capacity is getBufferSize() after initialize() and a single value
        // before it.
        return dataDist.getSampleSize();
    }

    /**
     * Get the time that these percentiles were computed.
     */
    @Monitor(dataSourceName = "TotalTimePercentileWhen",
             type = DataSourceType.INFORMATIONAL,
             description = "The time the percentile values were computed")
    public String getTotalTimePercentileTime()
    {
        // The same moment as getTotalTimePercentileTimeMillis, returned as the string that
        // dataDist provides.
        return dataDist.getTimestamp();
    }

    /**
     * Get the time that these percentiles were computed in millis since the epoch
     * so that they can be graphed easily.
     */
    @Monitor(dataSourceName = "TotalTimePercentileWhenMillis",
             type = DataSourceType.COUNTER,
             description = "The time the percentile values were computed in milliseconds since the epoch")
    public long getTotalTimePercentileTimeMillis()
    {
        // Numeric form of the computation time, so it can be graphed.
        return dataDist.getTimestampMillis();
    }

    /**
     * Get the average in the most recent time slice.
     */
    @Monitor(dataSourceName = "TotalTimeMillisAvg",
             type = DataSourceType.GAUGE,
             description = "Average total time for a request in the recent time slice, in milliseconds")
    public double getTotalTimeAvgRecent()
    {
        // Mean over the recent buffer only, unlike getTotalTimeAvg, which covers all values since
        // clear().
        return dataDist.getMean();
    }

    //
    // Percentiles from the most recent time slice
    //

    @Monitor(dataSourceName = "TotalTimeMillis10Percentile",
             type = DataSourceType.INFORMATIONAL,
             description = "10th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime10thPercentile()
    {
        // Each percentile getter passes its own constant to getTotalTimePercentile; only the 95th,
        // 99th and 99.5th are GAUGE sources, the rest are INFORMATIONAL.
        return getTotalTimePercentile(Percent.TEN);
    }

    @Monitor(dataSourceName = "TotalTimeMillis25Percentile",
             type = DataSourceType.INFORMATIONAL,
             description = "25th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime25thPercentile()
    {
        return getTotalTimePercentile(Percent.TWENTY_FIVE);
    }

    @Monitor(dataSourceName = "TotalTimeMillis50Percentile",
             type = DataSourceType.INFORMATIONAL,
             description = "50th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime50thPercentile()
    {
        return getTotalTimePercentile(Percent.FIFTY);
    }

    @Monitor(dataSourceName = "TotalTimeMillis75Percentile",
             type = DataSourceType.INFORMATIONAL,
             description = "75th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime75thPercentile()
    {
        return getTotalTimePercentile(Percent.SEVENTY_FIVE);
    }

    @Monitor(dataSourceName = "TotalTimeMillis90Percentile",
             type = DataSourceType.INFORMATIONAL,
             description = "90th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime90thPercentile()
    {
        return getTotalTimePercentile(Percent.NINETY);
    }

    @Monitor(dataSourceName = "TotalTimeMillis95Percentile",
             type = DataSourceType.GAUGE,
             description = "95th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime95thPercentile()
    {
        return getTotalTimePercentile(Percent.NINETY_FIVE);
    }

    @Monitor(dataSourceName = "TotalTimeMillis98Percentile",
             type = DataSourceType.INFORMATIONAL,
             description = "98th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime98thPercentile()
    {
        return getTotalTimePercentile(Percent.NINETY_EIGHT);
    }

    @Monitor(dataSourceName = "TotalTimeMillis99Percentile",
             type = DataSourceType.GAUGE,
             description = "99th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime99thPercentile()
    {
        return getTotalTimePercentile(Percent.NINETY_NINE);
    }

    @Monitor(dataSourceName = "TotalTimeMillis99_5Percentile",
             type = DataSourceType.GAUGE,
             description = "99.5th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime99point5thPercentile()
    {
        return getTotalTimePercentile(Percent.NINETY_NINE_POINT_FIVE);
    }

    /**
     * Looks up by ordinal. NINETY_FIVE has ordinal 5, so this returns element 5 of the computed
     * percentiles, the entry for PERCENTS[5] = 95.0.
     */
    private double getTotalTimePercentile(Percent p)
    {
        return dataDist.getPercentiles()[p.ordinal()];
    }
}
