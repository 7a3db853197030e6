/*
 * Limits how many metrics reach CloudWatch and how many keep per-instance data, then reports its
 * own counts when closed. Each writeValue runs checkMetric, which first strips instance data by
 * category and then counts the metric against the total and instance limits. A metric over the
 * total limit is dropped, and one over the instance limit is sent without instance data. The four
 * counters build up over the writer's whole life, and close() sends them as EPIC gauges before
 * closing the wrapped writer. The two-argument constructor reads the property values once, so
 * later property changes do not affect an existing writer.
 */
package com.netflix.monitoring.plugins;

import com.netflix.aws.AWSManager;
import com.netflix.config.FastProperty;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.monitoring.DataSourceType;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * A limiting writer that passes all data (up to quota limits) through to CloudWatch.
 */
public class QuotaStatWriter implements IStatWriter {

  private static final String PREFIX = "EpicPlugin";

  private static final String NUM_METRICS = PREFIX + "_MetricCount";
  private static final String NUM_INSTANCE_METRICS = PREFIX + "_MetricCount_Instance";
  private static final String NUM_DROPPED = PREFIX + "_NumDropped";
  private static final String NUM_INSTANCE_DROPPED = PREFIX + "_NumDropped_Instance";

  private static final FastProperty.StringProperty PROP_INSTANCE_PATTERN =
      new FastProperty.StringProperty("netflix.epic.plugin.instance.pattern", "^.*$");

  private static final FastProperty.BooleanProperty PROP_INSTANCE_INVERT =
      new FastProperty.BooleanProperty("netflix.epic.plugin.instance.invert", false);

  private static final FastProperty.BooleanProperty PROP_TOMCAT_INSTANCE_ENABLED =
      new FastProperty.BooleanProperty("netflix.epic.plugin.tomcat.instanceEnabled", true);

  private static final FastProperty.BooleanProperty PROP_GC_INSTANCE_ENABLED =
      new FastProperty.BooleanProperty("netflix.epic.plugin.gc.instanceEnabled", true);

  private static final FastProperty.IntProperty PROP_LIMIT_TOTAL =
      new FastProperty.IntProperty("netflix.epic.plugin.limits.maxTotal", 2000);

  private static final FastProperty.IntProperty PROP_LIMIT_INSTANCE =
      new FastProperty.IntProperty("netflix.epic.plugin.limits.maxInstance", 1000);

  private static final ILog LOGGER = LogManager.getLogger(QuotaStatWriter.class);

  private final Pattern _instancePattern;
  private final boolean _instanceInvert;
  private final boolean _tomcatInstanceEnabled;
  private final boolean _gcInstanceEnabled;
  private final int _limitTotal;
  private final int _limitInstance;
  private final String _node;
  private final IStatWriter _writer;

  /**
   * Running totals that are never reset; they count every checked metric, including ones later
   * dropped.
   */
  private int _count;
  private int _instanceCount;
  private int _dropped;
  private int _instanceDropped;

  public QuotaStatWriter(AWSManager awsManager, String node, IStatWriter writer) {
    this(awsManager,
        PROP_INSTANCE_PATTERN.get(),
        PROP_INSTANCE_INVERT.get(),
        PROP_TOMCAT_INSTANCE_ENABLED.get(),
        PROP_GC_INSTANCE_ENABLED.get(),
        PROP_LIMIT_TOTAL.get(),
        PROP_LIMIT_INSTANCE.get(),
        node,
        writer);
  }

  public QuotaStatWriter(AWSManager awsManager,
                         String instancePattern,
                         boolean instanceInvert,
                         boolean tomcatInstanceEnabled,
                         boolean gcInstanceEnabled,
                         int limitTotal,
                         int limitInstance,
                         String node,
                         IStatWriter writer) {
    // Compiled once here, so an invalid pattern fails the constructor with a
    // PatternSyntaxException rather than failing later on writes.
    this._instancePattern = Pattern.compile(instancePattern);
    this._instanceInvert = instanceInvert;
    this._tomcatInstanceEnabled = tomcatInstanceEnabled;
    this._gcInstanceEnabled = gcInstanceEnabled;
    this._limitTotal = limitTotal;
    this._limitInstance = limitInstance;
    this._node = node;
    // The given writer is always wrapped, so every value and the closing stats go through a
    // CloudWatchStatWriter.
    this._writer = new CloudWatchStatWriter(awsManager, writer);
  }

  @Override
  public void writeSettings(String appName) throws IOException {
    _writer.writeSettings(appName);
  }

  private Metric checkMetric(Metric metric) {
    // EPIC metrics skip both the stripping and the counting, so the writer's own stats never use
    // up quota.
    if (metric.category() == MetricCategory.EPIC) {
      return metric;
    }

    String name = metric.name();
    Metric newMetric = metric;

    switch (metric.category()) {
      case APPLICATION:
        // The XOR flips the test: without invert, names that do not match lose instance data; with
        // invert, names that match lose it. With the default "^.*$" every name matches, so !true ^
        // false is false and instance data is kept.
        if (!_instancePattern.matcher(name).find() ^ _instanceInvert) {
          // doesn't match (or matches, when inverted)
          newMetric = metric.withNoInstanceData();
        }
        break;
      case TOMCAT:
        if (!_tomcatInstanceEnabled) {
          newMetric = metric.withNoInstanceData();
        }
        break;
      case GC:
        if (!_gcInstanceEnabled) {
          newMetric = metric.withNoInstanceData();
        }
        break;
      default:
        break;
    }

    // Counting comes before the limit checks, so a dropped metric still raises the count. With a
    // limit of 2000, the 2001st metric makes _count 2001 > 2000 and is dropped, as is every metric
    // after it.
    _count++; // assume success
    if (newMetric.keepInstanceData()) {
      _instanceCount++; // assume success
    }

    // The total limit is checked first, so a dropped metric that kept instance data has still been
    // added to _instanceCount.
    if (_count > _limitTotal) {
      LOGGER.warnf("total metric limit exceeded (%d > %d), dropping metric " + name, _count, _limitTotal);
      _dropped++;
      return null;
    }

    // Only metrics still carrying instance data face this limit, and they are downgraded rather
    // than dropped.
    if (newMetric.keepInstanceData() && _instanceCount > _limitInstance) {
      LOGGER.warnf("instance metric limit exceeded (%d > %d), dropping instance flag for metric " + name,
          _instanceCount, _limitInstance);
      _instanceDropped++;
      return newMetric.withNoInstanceData();
    }

    return newMetric;
  }

  @Override
  public void writeValue(Metric metric) throws IOException {
    Metric checkedMetric = checkMetric(metric);
    // A null result means checkMetric dropped the metric, so nothing is written.
    if (checkedMetric != null) {
      LOGGER.debugf("sending metric %s", checkedMetric);
      _writer.writeValue(checkedMetric);
    }
  }

  /**
   * Builds the writer's own stats as EPIC gauges for this node.
   */
  private Metric newMetric(String name, int value) {
    return new Metric(MetricCategory.EPIC,
        name, _node, DataSourceType.GAUGE, Metric.EMPTY, true, value);
  }

  @Override
  public void close() throws IOException {
    // These go straight to the wrapped writer, skipping checkMetric, so they are sent even when
    // the limits are exceeded.
    _writer.writeValue(newMetric(NUM_METRICS, _count));
    _writer.writeValue(newMetric(NUM_INSTANCE_METRICS, _instanceCount));
    _writer.writeValue(newMetric(NUM_DROPPED, _dropped));
    _writer.writeValue(newMetric(NUM_INSTANCE_DROPPED, _instanceDropped));
    _writer.close();
  }
}
