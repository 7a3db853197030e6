/*
 * Aggregates finished requests of one name into monitor-visible statistics. completed counts
 * failures and converts each total time from nanoseconds to milliseconds. Each time goes both into
 * a lifetime Distribution, which feeds the count, mean, min, max and standard deviation, and into
 * a DataDistribution that a DataPublisher refreshes on a timer for the recent mean and
 * percentiles. Until initialize runs, dataDist is a placeholder of buffer size 1 with no
 * publisher. initialize reads buffer size and interval from configuration, starts the publisher
 * and registers with the monitor registry, and shutdown undoes both.
 */
package com.netflix.niws.client;

import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.monitoring.MonitorId;
import com.netflix.monitoring.MonitorRegistry;
import com.netflix.stats.distribution.DataDistribution;
import com.netflix.stats.distribution.DataPublisher;
import com.netflix.stats.distribution.Distribution;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Aggregate and snapshot summary statistics for a particular type of request.
 *
 */
public class NIWSStats {
    private static final ILog LOGGER = LogManager.getLogger(NIWSStats.class);

    /**
     * Declaration order matters: getTotalTimePercentile indexes the percentile results by ordinal,
     * so the constants must stay in the same order as PERCENTS, which is built from values().
     */
    private static enum Percent {
        TEN(10),
        TWENTY_FIVE(25),
        FIFTY(50),
        SEVENTY_FIVE(75),
        NINETY(90),
        NINETY_FIVE(95),
        NINETY_EIGHT(98),
        NINETY_NINE(99),
        NINETY_NINE_POINT_FIVE(99.5);

        /**
         * Held as a double so that 99.5 fits alongside the whole-number percents.
         */
        private double val;

        private Percent(double value) {
            this.val = value;
        }

        public double getValue() {
            return this.val;
        }
    }

    /**
     * Copies the enum values in declaration order, so p[0] is 10, p[4] is 90 and p[8] is 99.5,
     * keeping array index equal to ordinal.
     */
    private static double[] makePercentValues() {
        Percent[] percents = Percent.values();
        double[] p = new double[percents.length];
        for (int i = 0; i < percents.length; ++i) {
            p[i] = percents[i].getValue();
        }
        return p;
    }

    /**
     * Built once at class load and shared by the placeholder and by every DataDistribution created
     * in initialize.
     */
    private static final double[] PERCENTS = makePercentValues();

    /**
     * Keys are formed as prefix.name.suffix or prefix.suffix; see getPropValue for the lookup
     * order.
     */
    private static final String PROP_PREFIX = "niws.client.NiwsStatsData";
    // where to keep samples of this much recent data
    private static final String PROP_BUFFER_SIZE_SUFFIX = "buffer_size";
    // how often to refresh the percentile data in milliseconds
    private static final String PROP_PUBLISH_INTERVAL_SUFFIX = "publish_interval";

    /**
     * 60000 milliseconds gives one percentile refresh per minute unless configuration overrides
     * it.
     */
    private static final int DEFAULT_PUBLISH_INTERVAL = 60000;
    private static final int DEFAULT_BUFFER_SIZE = 60000;

    /**
     * The name serves as the monitor id and also forms part of the per-name property keys and log
     * messages.
     */
    @MonitorId
    private final String name;

    // allows us to compute percentiles in an approximate way
    private DataDistribution dataDist = new DataDistribution(1, PERCENTS);
    // updates the dataDist periodically
    private DataPublisher publisher = null;


    // total number of errors
    private final AtomicLong numErrors = new AtomicLong(0);

    // distribution of time taken to fulfill the request
    private final Distribution totalTimeDist = new Distribution();

    /**
     * Nothing is started or registered here; initialize must be called separately, as
     * NIWSStatsManager does for each instance it creates.
     */
    public NIWSStats(String name) {
        this.name = name;
    }

    /**
     * The null check on publisher makes a repeated call a no-op while running; after shutdown, a
     * new call builds a fresh DataDistribution and drops the old recent samples.
     */
    public void initialize() {
        // check if there is already a publisher running
        if (publisher == null) {
            // The sized distribution must exist before the publisher is built, because the
            // publisher is bound to this exact instance.
            dataDist = new DataDistribution(getBufferSize(), PERCENTS);
            publisher = new DataPublisher(dataDist, getPublishIntervalMillis());
            publisher.start();
            // Registration comes last, so monitor reads see the configured distribution rather
            // than the placeholder.
            MonitorRegistry.getInstance().registerObject(MonitorRegistry.Namespace.PLATFORM, this);
        }
    }

    /**
     * Setting publisher back to null lets a later initialize start over; dataDist itself is kept.
     */
    public void shutdown() {
        // don't do anything if publisher is not running, or of we have stopped it already.
        if (publisher != null) {
            MonitorRegistry.getInstance().unRegisterObject(this);
            publisher.stop();
            publisher = null;
        }
    }

    /**
     * Configuration is read again on every call, and the chosen value is logged.
     */
    private int getBufferSize() {
        int n = getPropValue(PROP_BUFFER_SIZE_SUFFIX, DEFAULT_BUFFER_SIZE);
        LOGGER.info(name + ": Using buffer size of " + n);
        return n;
    }

    /**
     * The int value is widened to long for the DataPublisher constructor.
     */
    private long getPublishIntervalMillis() {
        int n = getPropValue(PROP_PUBLISH_INTERVAL_SUFFIX, DEFAULT_PUBLISH_INTERVAL);
        LOGGER.info(name + ": Using publish interval of " + n);
        return n;
    }

    // look for properties in following order:
    // #1   niws.client.NiwsStatsData.<name>.<suffix>
    // #2   niws.client.NiwsStatsData.<suffix>
    // #3   defaultValue
    private int getPropValue(String suffix, int defaultValue) {
        // Only a failure to obtain the configuration reaches the outer catch, because each inner
        // lookup catches its own exceptions.
        try {
            NetflixConfiguration config = NetflixConfiguration.getInstance();
            // For example, name foo and suffix buffer_size give
            // niws.client.NiwsStatsData.foo.buffer_size.
            String prop = PROP_PREFIX + "." + name + "." + suffix;
            try {
                // Any exception from getInt, whatever its cause, is treated as the key being
                // absent and moves the lookup on to the global key.
                return config.getInt(prop);
            } catch (Exception ignored) {
                // if we don't find a property specific to this request name, then get it using a more global name
                prop = PROP_PREFIX + "." + suffix;
                try {
                    // The global key, for example niws.client.NiwsStatsData.buffer_size, applies
                    // to every request name that has no key of its own.
                    return config.getInt(prop);
                } catch (Exception ignored1) {
                    // if we don't find a property globally, just use the default
                    return defaultValue;
                }
            }
        } catch (Exception e) {
            // Logged at error level, and the caller still gets the default.
            LOGGER.error(e);
            return defaultValue;
        }
    }

    public String getRequestName() {
        return this.name;
    }

    /**
     * Update online statistics after request is completed
     *
     * @param info is a struct describing various aspects of the request, such as
     *            the time it takes the run
     */
    public void completed(NIWSRequestStat info) {
        // isSuccess is false both after failed() and when finished() was never called, because
        // success then stays null; both cases count as errors.
        if (!info.isSuccess()) {
            numErrors.incrementAndGet();
        }

        // note the times
        dataDist.noteValue(NIWSRequestStat.nanoToMillis(info.getTotalTime()));
        // For example, 2,500,000 ns becomes 2.5 ms. If finished() was never called, totalTime is
        // -1 and becomes -0.000001 ms in both distributions.
        totalTimeDist.noteValue(NIWSRequestStat.nanoToMillis(info.getTotalTime()));

    }

    /**
     * Reset all statistics, as though this object had just been instantiated.
     */
    public void clear() {
        // Only the error count and the lifetime distribution are reset; dataDist keeps its
        // samples, so the recent mean and percentiles carry on.
        numErrors.set(0);
        totalTimeDist.clear();
    }

    @Monitor(dataSourceName = "NumCompleted", type = DataSourceType.COUNTER, description = "Number of requests completed, including failed requests")
    public long getNumCompleted() {
        // Derived from the lifetime distribution, so it includes failed requests and drops to zero
        // after clear.
        return totalTimeDist.getNumValues();
    }

    @Monitor(dataSourceName = "NumErrors", type = DataSourceType.COUNTER, description = "Number of failed requests")
    public long getNumErrors() {
        return numErrors.get();
    }

    @Monitor(dataSourceName = "OverallTotalTimeMillisAvg", type = DataSourceType.INFORMATIONAL, description = "Average total time for a request, in milliseconds")
    public double getTotalTimeAvg() {
        // Covers everything noted since creation or the last clear, unlike getTotalTimeAvgRecent,
        // which reads the published recent window.
        return totalTimeDist.getMean();
    }

    @Monitor(dataSourceName = "OverallTotalTimeMillisMax", type = DataSourceType.INFORMATIONAL, description = "Max total time for a request, in milliseconds")
    public double getTotalTimeMax() {
        return totalTimeDist.getMaximum();
    }

    @Monitor(dataSourceName = "OverallTotalTimeMillisMin", type = DataSourceType.INFORMATIONAL, description = "Min total time for a request, in milliseconds")
    public double getTotalTimeMin() {
        return totalTimeDist.getMinimum();
    }

    @Monitor(dataSourceName = "OverallTotalTimeMillisStdDev", type = DataSourceType.INFORMATIONAL, description = "Standard Deviation in total time to handle a request, in milliseconds")
    public double getTotalTimeStdDev() {
        return totalTimeDist.getStdDev();
    }

    @Monitor(dataSourceName = "TotalTimePercentileNumValues", type = DataSourceType.GAUGE, description = "The number of data points used to compute the currently reported percentile values")
    public int getTotalTimePercentileNumValues() {
        // Comes from dataDist, so it reflects the recent window and is unaffected by clear.
        return dataDist.getSampleSize();
    }

    @Monitor(dataSourceName = "TotalTimePercentileWhen", type = DataSourceType.INFORMATIONAL, description = "The time the percentile values were computed")
    public String getTotalTimePercentileTime() {
        return dataDist.getTimestamp();
    }

    @Monitor(dataSourceName = "TotalTimePercentileWhenMillis", type = DataSourceType.INFORMATIONAL, description = "The time the percentile values were computed in milliseconds since the epoch")
    public long getTotalTimePercentileTimeMillis() {
        return dataDist.getTimestampMillis();
    }

    @Monitor(dataSourceName = "TotalTimeMillisAvg", type = DataSourceType.GAUGE, description = "Average total time for a request in the recent time slice, in milliseconds")
    public double getTotalTimeAvgRecent() {
        // Recent-window mean from dataDist, as refreshed by the publisher, as opposed to the
        // lifetime mean.
        return dataDist.getMean();
    }

    @Monitor(dataSourceName = "TotalTimeMillis10Percentile", type = DataSourceType.INFORMATIONAL, description = "10th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime10thPercentile() {
        // Each percentile getter only picks its Percent constant; the lookup is shared.
        return getTotalTimePercentile(Percent.TEN);
    }

    @Monitor(dataSourceName = "TotalTimeMillis25Percentile", type = DataSourceType.INFORMATIONAL, description = "25th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime25thPercentile() {
        return getTotalTimePercentile(Percent.TWENTY_FIVE);
    }

    @Monitor(dataSourceName = "TotalTimeMillis50Percentile", type = DataSourceType.INFORMATIONAL, description = "50th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime50thPercentile() {
        return getTotalTimePercentile(Percent.FIFTY);
    }

    @Monitor(dataSourceName = "TotalTimeMillis75Percentile", type = DataSourceType.INFORMATIONAL, description = "75th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime75thPercentile() {
        return getTotalTimePercentile(Percent.SEVENTY_FIVE);
    }

    @Monitor(dataSourceName = "TotalTimeMillis90Percentile", type = DataSourceType.INFORMATIONAL, description = "90th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime90thPercentile() {
        return getTotalTimePercentile(Percent.NINETY);
    }

    @Monitor(dataSourceName = "TotalTimeMillis95Percentile", type = DataSourceType.GAUGE, description = "95th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime95thPercentile() {
        return getTotalTimePercentile(Percent.NINETY_FIVE);
    }

    @Monitor(dataSourceName = "TotalTimeMillis98Percentile", type = DataSourceType.INFORMATIONAL, description = "98th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime98thPercentile() {
        return getTotalTimePercentile(Percent.NINETY_EIGHT);
    }

    @Monitor(dataSourceName = "TotalTimeMillis99Percentile", type = DataSourceType.GAUGE, description = "99th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime99thPercentile() {
        return getTotalTimePercentile(Percent.NINETY_NINE);
    }

    @Monitor(dataSourceName = "TotalTimeMillis99_5Percentile", type = DataSourceType.GAUGE, description = "99.5th percentile in total time to handle a request, in milliseconds")
    public double getTotalTime99point5thPercentile() {
        return getTotalTimePercentile(Percent.NINETY_NINE_POINT_FIVE);
    }

    /**
     * The percentile is the value that cuts off the first <i>percent</i> percents of the data in a sorted set of data.
     *
     * @param p
     *         the percent point, e.g., 50.0
     * @return the percentile value computed using a pre-generated list of percentile values.
     */
    private double getTotalTimePercentile(Percent p) {
        // The ordinal selects the slot matching PERCENTS: NINETY_FIVE has ordinal 5 and
        // PERCENTS[5] is 95, so slot 5 is reported as the 95th percentile.
        return dataDist.getPercentiles()[p.ordinal()];
    }
}
