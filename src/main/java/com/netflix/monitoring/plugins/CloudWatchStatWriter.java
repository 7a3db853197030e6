/*
 * Wraps another stat writer: every settings call and value goes straight through to it, while
 * values whose names are in a whitelist are also kept and, on close, sent to CloudWatch in one
 * PutMetricData request before the wrapped writer is closed. DERIVE values become per-second rates
 * against the previous sample of the same name, held in a static cache shared by all instances, so
 * the first sample of a name is dropped. Each sent value gets an AutoScalingGroupName dimension
 * and, when instance data is enabled, a second copy with an InstanceId dimension. Failures of the
 * send are counted and logged rather than thrown.
 */
package com.netflix.monitoring.plugins;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.netflix.aws.AWSManager;
import com.netflix.config.FastProperty;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.monitoring.DataSourceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class CloudWatchStatWriter implements IStatWriter {
    /**
     * Counter names bumped once per send attempt, one for a completed put and one for any
     * exception.
     */
    private static final String COUNTER_PREFIX = "EpicPlugin:CloudWatch:";
    private static final String COUNTER_SUCCESS = COUNTER_PREFIX + "Success";
    private static final String COUNTER_FAILURE = COUNTER_PREFIX + "Failure";

    /**
     * These properties are read only by the two-argument constructor; the whitelist defaults to
     * null, which mkSet turns into an empty set, so by default nothing is forwarded.
     */
    private static final String PREFIX = "netflix.epic.plugin.cloudwatch.";
    private static final FastProperty.StringProperty PROP_NAMESPACE = new FastProperty.StringProperty(PREFIX + "namespace", "NFLX/EPIC");
    private static final FastProperty.StringProperty PROP_WHITELIST = new FastProperty.StringProperty(PREFIX + "whitelist", null);
    private static final FastProperty.BooleanProperty PROP_ENABLED = new FastProperty.BooleanProperty(PREFIX + "instanceEnabled", true);

    private static final ILog LOGGER = LogManager.getLogger(CloudWatchStatWriter.class);
    /**
     * Region comes from EC2_REGION with us-east-1 as fallback, giving for example the endpoint
     * monitoring.us-east-1.amazonaws.com.
     */
    private static final String REGION = System.getenv("EC2_REGION") == null ? "us-east-1" : System.getenv("EC2_REGION");
    private static final String CLOUDWATCH_ENDPOINT = "monitoring." + REGION + ".amazonaws.com";
    private static final String INSTANCE_ID = System.getenv("EC2_INSTANCE_ID");
    /**
     * When this variable is unset, forwardToCloudWatch returns at once and nothing is ever sent.
     */
    private static final String AUTO_SCALING_GROUP = System.getenv("NETFLIX_AUTO_SCALE_GROUP");
    /**
     * Dimension lists are built once at class load and shared by every datum.
     */
    private static final List<Dimension> INSTANCE_DIM = ImmutableList.of(new Dimension().withName("InstanceId").withValue(INSTANCE_ID));
    private static final List<Dimension> ASG_DIM = ImmutableList.of(new Dimension().withName("AutoScalingGroupName").withValue(AUTO_SCALING_GROUP));
    /**
     * Connect timeout of 1000 ms and socket timeout of 2000 ms bound how long close can wait on
     * CloudWatch.
     */
    private static final ClientConfiguration CONFIG = new ClientConfiguration().withConnectionTimeout(1000).withSocketTimeout(2000);

    /**
     * Keyed by metric name and shared across instances; an entry expires 5 minutes after its last
     * access, so a counter that goes unreported that long has its next sample dropped again as a
     * first sample.
     */
    private static final Cache<String, CounterValue> COUNTER_CACHE = CacheBuilder.newBuilder()
            .expireAfterAccess(5, TimeUnit.MINUTES)
            .build();

    /**
     * Splits a comma list, trims each item and drops blanks, e.g. " a, ,b" gives {a, b}; null
     * gives an empty set.
     */
    private static Set<String> mkSet(final String list) {
        if (list == null) {
            return ImmutableSet.<String>of();
        }

        ImmutableSet.Builder<String> builder = ImmutableSet.<String>builder();
        for (String item : list.split(",")) {
            String name = item.trim();
            if ( ! name.equals("")) {
                builder.add(name);
            }
        }
        return builder.build();
    }

    private final String _namespace;
    private final Set<String> _whitelist;
    private final boolean _instanceEnabled;
    private final IStatWriter _writer;
    /**
     * Whitelisted metrics collected by writeValue, in arrival order, for close to send.
     */
    private final List<Metric> _cwMetrics;
    private final AWSManager awsManager;

    @SuppressWarnings("unused")
	public CloudWatchStatWriter(AWSManager awsManager, IStatWriter writer) {
        // Property values are taken at construction, so a change applies only to writers created
        // afterwards.
        this(awsManager, PROP_NAMESPACE.get(), mkSet(PROP_WHITELIST.get()), PROP_ENABLED.get(), writer);
    }

    public CloudWatchStatWriter(AWSManager awsManager, String namespace, Set<String> whitelist, boolean instanceEnabled, IStatWriter writer) {
        this.awsManager = awsManager;
        _namespace = namespace;
        _whitelist = whitelist;
        _instanceEnabled = instanceEnabled;
        _writer = writer;
        _cwMetrics = new ArrayList<Metric>();
    }

    @Override
    public void writeSettings(final String appName) throws IOException {
        _writer.writeSettings(appName);
    }

    @Override
    public void writeValue(final Metric metric) throws IOException {
        // Metric names are already sanitized, so whitelist entries must use the form with invalid
        // characters replaced by underscores.
        if (_whitelist.contains(metric.name())) {
            _cwMetrics.add(metric);
        }
        _writer.writeValue(metric);
    }

    private AWSCredentialsProvider getCredentialsProvider() {
        // A null provider is logged and still returned; the client is then built with it inside
        // the try block.
        AWSCredentialsProvider cp = awsManager.getAWSCredentialsProvider();
        if (cp == null) {
            LOGGER.error("credentials provider is null");
        }
        return cp;
    }

    /**
     * One sample of a counter: time in whole seconds and the raw value.
     */
    private static class CounterValue {
        private final long _timestamp;
        private final double _value;

        public CounterValue(long timestamp, double value) {
            _timestamp = timestamp;
            _value = value;
        }

        public CounterValue(Date d, Metric m) {
            // Milliseconds are truncated to seconds, e.g. 160999 ms becomes 160.
            this(d.getTime() / 1000, m.value().doubleValue());
        }

        /**
         * Rate per second against an earlier sample, e.g. prev (100 s, 50) and current (160 s,
         * 110) give 60 / 60 = 1.0; a zero or negative time gap or a value that did not grow (such
         * as a reset) gives 0.
         */
        public double computeRate(CounterValue prev) {
            long duration = _timestamp - prev._timestamp;
            double delta = _value - prev._value;

            if (duration <= 0 || delta <= 0) { // avoid odd values
                return 0d;
            }

            return delta / duration;
        }
    }

    /**
     * Non-DERIVE values pass through; counters reach here as DERIVE because Metric converts them,
     * and each call stores the current sample so the next call measures against it.
     */
    private double getValue(Date d, Metric m) {
        if (m.type() != DataSourceType.DERIVE) {
            return m.value().doubleValue();
        }

        CounterValue prev = COUNTER_CACHE.getIfPresent(m.name());
        if (prev != null) {
            CounterValue current = new CounterValue(d, m);
            COUNTER_CACHE.put(m.name(), current);
            return current.computeRate(prev);
        } else {
            COUNTER_CACHE.put(m.name(), new CounterValue(d, m));
            // NaN marks a first sample with nothing to compare against; the caller skips it.
            return Double.NaN;
        }
    }

    private void forwardToCloudWatch() {
        if (_cwMetrics.isEmpty() || AUTO_SCALING_GROUP == null) {
            return;
        }

        // One timestamp serves both the rate computation and every datum, so all data in a request
        // share the same time.
        final Date timestamp = new Date();
        List<MetricDatum> metrics = new ArrayList<MetricDatum>();

        
        for (Metric m : _cwMetrics) {
            double value = getValue(timestamp, m);
            // Skipping here drops the value from both the instance and the group dimension.
            if (Double.isNaN(value)) {
                continue;
            }

            // With instance data enabled each metric yields two datums, so a request holds up to
            // twice as many datums as whitelisted metrics.
            if (_instanceEnabled) {
                // TODO: Check if aggregating at the source is better than at CW
                MetricDatum datum = new MetricDatum();
                datum.setMetricName(m.name());
                datum.setTimestamp(timestamp);
                datum.setDimensions(INSTANCE_DIM);
                datum.setValue(value);
                metrics.add(datum);

                LOGGER.debugf("cloudwatch instance metric: %s", datum);
            }

            // TODO: Check if aggregating at the source is better than at CW
            MetricDatum datum = new MetricDatum();
            datum.setMetricName(m.name());
            datum.setTimestamp(timestamp);
            datum.setDimensions(ASG_DIM);
            datum.setValue(value);
            metrics.add(datum); // add to list

            LOGGER.debugf("cloudwatch asg metric: %s", datum);
        }

        // All datums go in a single request under the configured namespace.
        PutMetricDataRequest req = new PutMetricDataRequest();
        req.setNamespace(_namespace);
        req.setMetricData(metrics);

        try {
            // A new client is built for each send, using the credentials provider current at that
            // moment.
            AmazonCloudWatchClient client = new AmazonCloudWatchClient(getCredentialsProvider(), CONFIG);
            client.setEndpoint(CLOUDWATCH_ENDPOINT);
            client.putMetricData(req);

            Counter.increment(COUNTER_SUCCESS);
            CloudWatchStats.incWrites();
        } catch (Exception e) {
            Counter.increment(COUNTER_FAILURE);
            CloudWatchStats.incErrors();

            LOGGER.warn("failed to send metrics to cloudwatch", e);
        }
    }

    @Override
    public void close() throws IOException {
        // Sending comes first; since its failures are caught, the wrapped writer is closed either
        // way.
        forwardToCloudWatch();
        _writer.close();
    }
}
