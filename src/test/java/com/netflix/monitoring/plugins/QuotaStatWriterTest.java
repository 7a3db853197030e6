/*
 * Checks how QuotaStatWriter limits the metrics it passes to the MemoryStatWriter it wraps. Each
 * test sets the application name, writes application gauges, closes the writer, and then reads the
 * single message the memory writer captured. The first test runs past both limits. The second
 * keeps the limits out of reach, so only the name pattern decides which metrics keep their
 * instance data.
 */
package com.netflix.monitoring.plugins;

import com.netflix.aws.AWSManager;
import com.netflix.monitoring.DataSourceType;

import org.junit.Assert;
import org.junit.Test;

/**
 * The limits EpicPlugin's writers apply (netflix.epic.plugin.limits.*, instance pattern).
 */
public class QuotaStatWriterTest {

    /**
     * Builds an APPLICATION gauge on node "node1", the same node name both writers are given, so
     * only the value and name vary between metrics.
     */
    private static Metric app(String name, int value) {
        return new Metric(MetricCategory.APPLICATION, name, "node1", DataSourceType.GAUGE, Metric.EMPTY, true, value);
    }

    @Test
    public void dropsBeyondTheTotalLimitAndInstanceDataBeyondTheInstanceLimit() throws Exception {
        MemoryStatWriter memory = new MemoryStatWriter();
        // From the test name and the assertions, 3 acts as the total limit and 1 as the
        // per-instance limit, and "^.*$" lets every name keep instance data.
        QuotaStatWriter writer = new QuotaStatWriter(AWSManager.getInstance(), "^.*$", false, true, true, 3, 1, "node1", memory);
        // Sets the application name before any value is written. The captured message reports this
        // name as appName.
        writer.writeSettings("app");
        writer.writeValue(app("a", 1));
        writer.writeValue(app("b", 2));
        writer.writeValue(app("c", 3));
        writer.writeValue(app("d", 4));
        // The assertions read the memory writer only after close.
        writer.close();

        MemoryStatWriter.Message message = memory.getMessage();
        Assert.assertEquals("app", message.appName);
        Assert.assertTrue(message.metrics.get("a").keepInstanceData());
        // over the instance limit: still sent, without instance data
        Assert.assertFalse(message.metrics.get("b").keepInstanceData());
        Assert.assertFalse(message.metrics.get("c").keepInstanceData());
        // over the total limit: dropped
        Assert.assertNull(message.metrics.get("d"));
        // Trace with limits 3 and 1. Metric a fits both limits and keeps its instance data.
        // Metrics b and c fit the total but not the instance limit. Metric d exceeds the total and
        // is dropped. MetricCount is 4 because it also counts the dropped metric. NumDropped is 1
        // (d) and NumDropped_Instance is 2 (b and c).
        Assert.assertEquals(4, message.metrics.get("EpicPlugin_MetricCount").value().intValue());
        Assert.assertEquals(1, message.metrics.get("EpicPlugin_NumDropped").value().intValue());
        Assert.assertEquals(2, message.metrics.get("EpicPlugin_NumDropped_Instance").value().intValue());
    }

    @Test
    public void applicationMetricsOutsideTheInstancePatternLoseInstanceData() throws Exception {
        MemoryStatWriter memory = new MemoryStatWriter();
        // Limits of 100 are never reached by two metrics, so keepInstanceData depends only on
        // whether the name matches "^keep_".
        QuotaStatWriter writer = new QuotaStatWriter(AWSManager.getInstance(), "^keep_", false, true, true, 100, 100, "node1", memory);
        writer.writeSettings("app");
        writer.writeValue(app("keep_latency", 1));
        writer.writeValue(app("other_latency", 2));
        writer.close();
        Assert.assertTrue(memory.getMessage().metrics.get("keep_latency").keepInstanceData());
        Assert.assertFalse(memory.getMessage().metrics.get("other_latency").keepInstanceData());
    }
}
