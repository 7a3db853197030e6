/*
 * Collects outcome counts and timing statistics for every request recorded under one name, and
 * exposes them as monitor attributes and as columns of a logged event. A new instance holds
 * one-slot placeholder distributions. initialize replaces them with buffered distributions sized
 * from configuration, starts a DataPublisher for each at the configured interval, and registers
 * the object with MonitorRegistry. shutdown unregisters it and stops those publishers. completed
 * feeds each finished RequestInfo into atomic counters, four windowed distributions and one
 * cumulative distribution, and the annotated getters read from these. When the logging property is
 * on, each publish of the total-time distribution also logs the whole object as an event.
 */
package com.netflix.server.base;

import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.annotations.Annotatable;
import com.netflix.logging.annotations.Column;
import com.netflix.logging.annotations.Resource;
import com.netflix.logging.messaging.ConsumerStorageType;
import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.monitoring.MonitorId;
import com.netflix.monitoring.MonitorRegistry;
import com.netflix.server.context.RequestInfo;
import com.netflix.stats.distribution.DataDistribution;
import com.netflix.stats.distribution.DataPublisher;
import com.netflix.stats.distribution.Distribution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class to collect state related to a set of similar http requests.
 * <p>
 * For example,there may be requests originating as http requests to methods
 * such as GET foo/bar, GET/yangtze/get/status, etc. The RequestStats class
 * accumulates the stats related to execution of such requests.
 */
@Resource(type=ConsumerStorageType.DB, name="SERVER_REQUEST_STATS")
public class RequestStats implements Annotatable {
    private static final ILog LOG = LogManager.getLogger(RequestStats.class);

    private static final long serialVersionUID = -1l;

    /**
     * The order of these constants matters. makePercentValues builds PERCENTS in ordinal order,
     * and getTotalTimePercentile indexes the percentile array by ordinal. Reordering or inserting
     * a constant therefore changes which value each percentile getter returns.
     */
    private static enum Percent {
        TEN(10.0),
        TWENTY_FIVE(25.0),
        FIFTY(50.0),
        SEVENTY_FIVE(75.0),
        NINETY(90.0),
        NINETY_FIVE(95.0),
        NINETY_EIGHT(98.0),
        NINETY_NINE(99.0),
        NINETY_NINE_POINT_FIVE(99.5);

        private double val;
        private Percent(double val) {
            this.val = val;
        }
        public double getValue() {
            return val;
        }
    }

    /**
     * Copies the enum values into a plain array in declaration order. The nine constants give
     * {10.0, 25.0, 50.0, 75.0, 90.0, 95.0, 98.0, 99.0, 99.5}, so FIFTY sits at index 2 and
     * NINETY_NINE_POINT_FIVE at index 8.
     */
    private static double[] makePercentValues() {
        Percent[] percents = Percent.values();
        double[] p = new double[percents.length];

        for (int i = 0; i < percents.length; i++) {
            p[i] = percents[i].getValue();
        }
        return p;
    }
    /**
     * Only the total-time distribution is built with PERCENTS. The other three distributions use
     * the empty NO_PERCENTS array, because their getters read only the mean, minimum, maximum and
     * standard deviation.
     */
    private static final double[] PERCENTS = makePercentValues();
    private static final double[] NO_PERCENTS = new double[0];

    /**
     * This is an inner class rather than a static one, so publish can hand the enclosing
     * RequestStats to logEvent. Only dataDist is created with this type, so only the total-time
     * distribution triggers the event logging.
     */
    private final class StatsDataDistribution extends DataDistribution {
        StatsDataDistribution(int bufferSize, double[] percents) {
            super(bufferSize, percents);
        }

        @Override
        public void publish() {
            // The base publish step runs first, and the logging happens afterwards. The logged
            // object's column getters read dataDist, so the event is written after that
            // distribution has published.
            super.publish();
            // The property is read on every publish, so a change to it applies from the next
            // publish onward.
            if (LOG_STATS.get()) {
                LogManager.logEvent(RequestStats.this);
            }
        }
    }

    /**
     * Configuration keys are built as prefix.name.suffix for a value specific to one request name,
     * with prefix.suffix as the shared fallback. For a stats object named getFoo, the buffer size
     * is looked up first at com.netflix.server.base.request_stats.getFoo.buffer_size.
     */
    private static final String PROP_PREFIX = "com.netflix.server.base.request_stats";
    private static final String PROP_BUFFER_SIZE_SUFFIX = "buffer_size";
    private static final String PROP_PUBLISH_INTERVAL_SUFFIX =
            "publish_interval";

    /**
     * Used when neither the per-name key nor the shared publish_interval key yields an int. This
     * value is passed to DataPublisher as milliseconds.
     */
    private static final int DEFAULT_PUBLISH_INTERVAL = 60000; // 60 seconds
    /**
     * Used when neither buffer_size key yields an int. The value is passed as the bufferSize of
     * each of the four windowed distributions.
     */
    private static final int DEFAULT_BUFFER_SIZE = 60000;

    /**
     * The key is com.netflix.server.base.request_stats.logging.enable, and it defaults to true.
     */
    private static final FastProperty.BooleanProperty LOG_STATS = new FastProperty.BooleanProperty(
            PROP_PREFIX + ".logging.enable", true);

    /**
     * This name is the monitor id, the request_name column and the key under which
     * RequestStatsManager stores the instance.
     */
    @MonitorId
    private final String name;

    /**
     * The one-slot placeholder lets completed and the getters run before initialize without null
     * checks. initialize replaces it with a buffered StatsDataDistribution, which is the only
     * distribution that computes percentiles.
     */
    private transient DataDistribution dataDist =
            new DataDistribution(1, PERCENTS);

    private transient DataDistribution deserializeDist =
            new DataDistribution(1, NO_PERCENTS);

    private transient DataDistribution serializeDist =
            new DataDistribution(1, NO_PERCENTS);

    private transient DataDistribution reqContentBufferDist =
            new DataDistribution(1, NO_PERCENTS);

    /**
     * A null value doubles as the "not initialized" flag. initialize acts only while it is null,
     * and shutdown sets it back to null, so calling initialize after shutdown builds fresh
     * distributions and publishers.
     */
    private transient Collection<DataPublisher> publishers = null;

    /**
     * The counters are atomic so that concurrent completed calls do not lose increments. They only
     * grow until clear resets them.
     */
    private final AtomicLong numErrors = new AtomicLong(0);
    private final AtomicLong numDisconnects = new AtomicLong(0);
    private final AtomicLong numSLAViolations = new AtomicLong(0);
    private final AtomicLong numDegraded = new AtomicLong(0);

    /**
     * Unlike the four windowed distributions, this one is never replaced and has no publisher. It
     * accumulates every total time since construction or since the last clear.
     */
    private final transient Distribution totalTimeDist =
            new Distribution();

    /**
     * The constructor only stores the name. Until initialize runs, values go into the placeholders
     * and the cumulative distribution, and nothing is registered or published.
     */
    public RequestStats(String name) {
        this.name = name;
    }

    // we do this in a separate initialize so that we can delay creation
    // until someone is actually interested.
    public void initialize() {
        // The guard makes repeated calls no-ops. The whole setup, including registration, happens
        // only on the first call after construction or after a shutdown.
        if (publishers == null) {
            publishers = new ArrayList<DataPublisher>();

            // getBufferSize is called once for each distribution, and each call reads
            // configuration again and writes an info log line.
            dataDist = new StatsDataDistribution(
                    getBufferSize(), PERCENTS);
            deserializeDist = new DataDistribution(
                    getBufferSize(), NO_PERCENTS);
            serializeDist = new DataDistribution(getBufferSize(), NO_PERCENTS);
            reqContentBufferDist = new DataDistribution(
                    getBufferSize(), NO_PERCENTS);

            initDataDistribution(dataDist);
            initDataDistribution(deserializeDist);
            initDataDistribution(serializeDist);
            initDataDistribution(reqContentBufferDist);

            // Registration comes after all four fields have been replaced, so the monitor getters
            // read the buffered distributions instead of the placeholders.
            MonitorRegistry.getInstance().registerObject(this);
        }
    }

    /**
     * Each distribution gets its own publisher, started immediately and kept in publishers so that
     * shutdown can stop it. One initialize therefore starts four publishers, all with the same
     * interval.
     */
    private void initDataDistribution(DataDistribution dist) {
        DataPublisher publisher =
                new DataPublisher(dist, getPublishIntervalMillis());
        publisher.start();

        publishers.add(publisher);
    }

    /**
     * Calling this before initialize, or calling it twice, does nothing because of the null check.
     * The distribution fields are not reset, so they keep the buffered objects after shutdown.
     */
    public void shutdown() {
        if (publishers != null) {
            MonitorRegistry.getInstance().unRegisterObject(this);
            for (DataPublisher publisher : publishers) {
                publisher.stop();
            }
            publishers = null;
        }
    }

    /**
     * Reads configuration and logs the chosen size on every call; there is no caching.
     */
    private int getBufferSize() {
        int n = getPropValue(PROP_BUFFER_SIZE_SUFFIX, DEFAULT_BUFFER_SIZE);
        LOG.info(name + ": Using buffer size of " + n);
        return n;
    }

    /**
     * Looks the value up as an int through getPropValue and widens it to long for DataPublisher.
     */
    private long getPublishIntervalMillis() {
        int n = getPropValue(
                PROP_PUBLISH_INTERVAL_SUFFIX, DEFAULT_PUBLISH_INTERVAL);
        LOG.info(name + ": Using publish interval of " + n);
        return n;
    }

    /**
     * Resolves an int in three steps: the per-name key, then the shared key, then defaultValue.
     * For example, with name x and only the shared buffer_size key set to 1000, the first getInt
     * throws, the second returns 1000, and the method returns 1000. The inner failures are not
     * logged. Only an exception outside them, such as from getInstance, is logged at error level
     * before the default is returned.
     */
    private int getPropValue(String suffix, int defaultValue) {
        try {
            NetflixConfiguration config = NetflixConfiguration.getInstance();
            String prop;

            prop = PROP_PREFIX + "." + name + "." + suffix;
            try {
                return config.getInt(prop);
            } catch (Exception ex) {
                prop = PROP_PREFIX + "." + suffix;
                try {
                    return config.getInt(prop);
                } catch (Exception ex2) {
                    return defaultValue;
                }
            }
        } catch (Exception ex) {
            LOG.error(ex);
            return defaultValue;
        }
    }

    @Column("request_name")
    public String getRequestName() {
        return name;
    }

    /**
     * Each flag is checked on its own, so one request can increase several counters at once. Every
     * time value is converted from nanoseconds to milliseconds before it is noted.
     */
    public void completed(RequestInfo info) {
        if (!info.isSuccess()) {
            numErrors.incrementAndGet();
        }
        if (info.wasDisconnected()) {
            numDisconnects.incrementAndGet();
        }
        if (info.wasSLAViolated()) {
            numSLAViolations.incrementAndGet();
        }
        if (info.isDegraded()) {
            numDegraded.incrementAndGet();
        }

        // The total time goes into two places. The windowed dataDist supplies the recent mean and
        // the percentiles, and the cumulative totalTimeDist (next line) supplies the count and the
        // overall statistics.
        dataDist.noteValue(RequestInfo.nanoToMillis(info.getTotalTime()));
        totalTimeDist.noteValue(RequestInfo.nanoToMillis(info.getTotalTime()));
        deserializeDist.noteValue(
                RequestInfo.nanoToMillis(info.getDeserializationTime()));
        serializeDist.noteValue(
                RequestInfo.nanoToMillis(info.getSerializationTime()));
        reqContentBufferDist.noteValue(
                RequestInfo.nanoToMillis(info.getRequestContentBufferTime()));
    }

    /**
     * Resets the four counters and the cumulative distribution only. getNumCompleted reads
     * totalTimeDist, so it drops to zero too, while the windowed distributions keep their data.
     */
    public void clear() {
        numErrors.set(0);
        numDisconnects.set(0);
        numSLAViolations.set(0);
        numDegraded.set(0);

        totalTimeDist.clear();
    }

    @Monitor(
            dataSourceName = "NumCompleted",
            type = DataSourceType.COUNTER,
            description = "Number of requests completed, including failed requests")
     public long getNumCompleted() {
        // The completed count comes from the cumulative distribution's number of values, not from
        // a separate counter. Every completed call adds exactly one value there, whether the
        // request failed or not.
        return totalTimeDist.getNumValues();
    }

    @Monitor(
               dataSourceName = "NumErrors",
               type = DataSourceType.COUNTER,
               description = "Number of failed requests")
    public long getNumErrors() {
        return numErrors.get();
    }

    @Monitor(
            dataSourceName = "NumDisconnect",
            type = DataSourceType.COUNTER,
            description = "Number of disconnect failures")
    public long getNumDisconnects() {
        return numDisconnects.get();
    }

    @Monitor(
            dataSourceName = "NumSLAViolations",
            type = DataSourceType.COUNTER,
            description = "Number of requests that exceeded the SLA")
    public long getNumSLAViolations() {
        return numSLAViolations.get();
    }

    @Monitor(
            dataSourceName = "NumDegraded",
            type = DataSourceType.COUNTER,
            description = "Number of requests that generated a degraded response")
    public long getNumDegraded() {
        return numDegraded.get();
    }

    /**
     * The deserialization, buffering and serialization getters read windowed distributions. Before
     * initialize they reflect only the one-slot placeholder.
     */
    @Monitor(
            dataSourceName = "DeserializeTimeMillisAvg",
            type = DataSourceType.GAUGE,
            description = "Average deserialization time in the recent time slice, in milliseconds")
    public double getDeserializeTimeAvg() {
        return deserializeDist.getMean();
    }

    @Monitor(
            dataSourceName = "DeserializeTimeMillisMax",
            type = DataSourceType.GAUGE,
            description = "Max deserialization time in the recent time slice, in milliseconds")
    public double getDeserializeTimeMax() {
        return deserializeDist.getMaximum();
    }

    @Monitor(
            dataSourceName = "DeserializeTimeMillisMin",
            type = DataSourceType.GAUGE,
            description = "Min deserialization time in the recent time slice, in milliseconds")
    public double getDeserializeTimeMin() {
        return deserializeDist.getMinimum();
    }

    @Monitor(
            dataSourceName = "DeserializeTimeMillisStdDev",
            type = DataSourceType.INFORMATIONAL,
            description = "Standard Deviation of deserialize time in the recent time slice")
    public double getDeserializeTimeStdDev() {
        return deserializeDist.getStdDev();
    }

    @Monitor(
            dataSourceName = "ReqContentBufferTimeMillisAvg",
            type = DataSourceType.GAUGE,
            description = "Average time for buffering request content in the recent time slice, in milliseconds")
    public double getRequestContentBufferTimeAvg() {
        return reqContentBufferDist.getMean();
    }

    @Monitor(
            dataSourceName = "ReqContentBufferTimeMillisMax",
            type = DataSourceType.GAUGE,
            description = "Max buffering request content time in the recent time slice, in milliseconds")
    public double getRequestContentBufferMax() {
        return reqContentBufferDist.getMaximum();
    }

    @Monitor(
            dataSourceName = "ReqContentBufferTimeMillisMin",
            type = DataSourceType.GAUGE,
            description = "Min buffering request content time in the recent time slice, in milliseconds")
    public double getRequestContentBufferTimeMin() {
        return reqContentBufferDist.getMinimum();
    }

    @Monitor(
            dataSourceName = "ReqContentBufferTimeMillisStdDev",
            type = DataSourceType.INFORMATIONAL,
            description = "Standard Deviation of buffering request content time in recent time slice, in milliseconds")
    public double getRequestContentBufferTimeStdDev() {
        return reqContentBufferDist.getStdDev();
    }

    @Monitor(
            dataSourceName = "SerializeTimeMillisAvg",
            type = DataSourceType.GAUGE,
            description = "Average serialization time in the recent time slice, in milliseconds")
    public double getSerializeTimeAvg() {
        return serializeDist.getMean();
    }

    @Monitor(
            dataSourceName = "SerializeTimeMillisMax",
            type = DataSourceType.GAUGE,
            description = "Max serialization time in the recent time slice, in milliseconds")
    public double getSerializeTimeMax() {
        return serializeDist.getMaximum();
    }

    @Monitor(
            dataSourceName = "SerializeTimeMillisMin",
            type = DataSourceType.GAUGE,
            description = "Min serialization time in the recent time slice, in milliseconds")
    public double getSerializeTimeMin() {
        return serializeDist.getMinimum();
    }

    @Monitor(
            dataSourceName = "SerializeTimeMillisStdDev",
            type = DataSourceType.INFORMATIONAL,
            description = "Standard Deviation of serialization time in recent time slice, in milliseconds")
    public double getSerializeTimeStdDev() {
        return serializeDist.getStdDev();
    }



    /**
     * These Overall getters read the cumulative totalTimeDist. The TotalTimeMillisAvg getter
     * further down reads the windowed dataDist instead.
     */
    @Monitor(
            dataSourceName = "OverallTotalTimeMillisAvg",
            type = DataSourceType.INFORMATIONAL,
            description = "Average total time for a request, in milliseconds")
    public double getTotalTimeAvg() {
        return totalTimeDist.getMean();
    }

    @Monitor(
            dataSourceName = "OverallTotalTimeMillisMax",
            type = DataSourceType.INFORMATIONAL,
            description = "Max total time for a request, in milliseconds")
    public double getTotalTimeMax() {
        return totalTimeDist.getMaximum();
    }

    @Monitor(
            dataSourceName = "OverallTotalTimeMillisMin",
            type = DataSourceType.INFORMATIONAL,
            description = "Min total time for a request, in milliseconds")
    public double getTotalTimeMin() {
        return totalTimeDist.getMinimum();
    }

    @Monitor(
            dataSourceName = "OverallTotalTimeMillisStdDev",
            type = DataSourceType.INFORMATIONAL,
            description = "Standard Deviation in total time to handle a request, in milliseconds")
    public double getTotalTimeStdDev() {
        return totalTimeDist.getStdDev();
    }

    @Monitor(
            dataSourceName = "TotalTimePercentileNumValues",
            type = DataSourceType.GAUGE,
            description = "The number of data points used to compute the currently reported percentile values")
    @Column("num_completed")
    public int getTotalTimePercentileNumValues() {
        // This is the sample size behind the current percentiles, taken from the windowed
        // distribution. It is not the cumulative count that getNumCompleted returns, even though
        // the column is named num_completed.
        return dataDist.getSampleSize();
    }

    @Monitor(
            dataSourceName = "TotalTimePercentileWhen",
            type = DataSourceType.INFORMATIONAL,
            description = "The time the percentile values were computed")
    @Column("when_collected")
    public String getTotalTimePercentileTime() {
        return dataDist.getTimestamp();
    }

    @Monitor(
            dataSourceName = "TotalTimePercentileWhenMillis",
            type = DataSourceType.COUNTER,
            description = "The time the percentile values were computed in milliseconds since the epoch")
    public long getTotalTimePercentileTimeMillis() {
        // Reports the same computation time as getTotalTimePercentileTime, as epoch milliseconds.
        return dataDist.getTimestampMillis();
    }

    @Monitor(
            dataSourceName = "TotalTimeMillisAvg",
            type = DataSourceType.GAUGE,
            description = "Average total time for a request in the recent time slice, in milliseconds")
    @Column("mean_time_millis")
    public double getTotalTimeAvgRecent() {
        return dataDist.getMean();
    }

    /**
     * Each percentile getter passes its Percent constant to getTotalTimePercentile and differs
     * only in which constant it passes.
     */
    @Monitor(
            dataSourceName = "TotalTimeMillis10Percentile",
            type = DataSourceType.INFORMATIONAL,
            description = "10th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime10thPercentile() {
        return getTotalTimePercentile(Percent.TEN);
    }

    @Monitor(
            dataSourceName = "TotalTimeMillis25Percentile",
            type = DataSourceType.INFORMATIONAL,
            description = "25th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime25thPercentile() {
        return getTotalTimePercentile(Percent.TWENTY_FIVE);
    }

    @Monitor(
            dataSourceName = "TotalTimeMillis50Percentile",
            type = DataSourceType.INFORMATIONAL,
            description = "50th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime50thPercentile() {
        return getTotalTimePercentile(Percent.FIFTY);
    }

    @Monitor(
            dataSourceName = "TotalTimeMillis75Percentile",
            type = DataSourceType.INFORMATIONAL,
            description = "75th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime75thPercentile() {
        return getTotalTimePercentile(Percent.SEVENTY_FIVE);
    }

    @Monitor(
            dataSourceName = "TotalTimeMillis90Percentile",
            type = DataSourceType.GAUGE,
            description = "90th percentile in total time to handle a request, in milliseconds")
    @Column("time_percentile_90_millis")
    public double getTotalTime90thPercentile() {
        return getTotalTimePercentile(Percent.NINETY);
    }

    @Monitor(
            dataSourceName = "TotalTimeMillis95Percentile",
            type = DataSourceType.GAUGE,
            description = "95th percentile in total time to handle a request, in milliseconds")
    @Column("time_percentile_95_millis")
    public double getTotalTime95thPercentile() {
        return getTotalTimePercentile(Percent.NINETY_FIVE);
    }

    @Monitor(
            dataSourceName = "TotalTimeMillis98Percentile",
            type = DataSourceType.INFORMATIONAL,
            description = "98th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime98thPercentile() {
        return getTotalTimePercentile(Percent.NINETY_EIGHT);
    }

    @Monitor(
            dataSourceName = "TotalTimeMillis99Percentile",
            type = DataSourceType.GAUGE,
            description = "99th percentile in total time to handle a request, in milliseconds")
    @Column("time_percentile_99_millis")
    public double getTotalTime99thPercentile() {
        return getTotalTimePercentile(Percent.NINETY_NINE);
    }

    @Monitor(
            dataSourceName = "TotalTimeMillis99_5Percentile",
            type = DataSourceType.GAUGE,
            description = "99.5th percentile in total time to handle a request, in milliseconds")
    @Column("time_percentile_99_5_millis")
    public double getTotalTime99point5thPercentile() {
        return getTotalTimePercentile(Percent.NINETY_NINE_POINT_FIVE);
    }

    /**
     * Reads the percentile array again on every call and picks by ordinal. For example, NINETY has
     * ordinal 4, so the method returns element 4, the entry that corresponds to PERCENTS[4], which
     * is 90.0.
     */
    private double getTotalTimePercentile(Percent p) {
        return dataDist.getPercentiles()[p.ordinal()];
    }
}
