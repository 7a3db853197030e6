/*
 * Collects operation latency samples for one Astyanax name and publishes them as monitored values:
 * count, mean, min, max, and the 95th and 99th percentiles. The constructor derives the cluster,
 * an optional keyspace and the monitor id from a colon-separated name. initialize sizes the
 * distribution and starts a publisher from properties scoped to that cluster or keyspace, then
 * registers with the monitor registry; shutdown undoes both. addSample feeds the distribution and
 * a running count that the getters read.
 */
package com.netflix.cassandra;

import com.netflix.config.NetflixConfiguration;
import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.monitoring.MonitorId;
import com.netflix.monitoring.MonitorRegistry;
import com.netflix.stats.distribution.DataDistribution;
import com.netflix.stats.distribution.DataPublisher;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;

public class NetflixAstyanaxOperationMonitor {
	
	@MonitorId
	private final String monitorName;

	/**
	 * Percentiles tracked by the data distribution; the ordinal is the
	 * index into the computed percentile values.
	 */
	private enum Percent
	{
		FIFTY(50.0d),
		NINETY_FIVE(95.0d),
		NINETY_NINE(99.0d);
		
		private double val;
		
		Percent(double val) {
			this.val = val;
		}
		
		public double getValue() {
			return val;
		}
	}
	
	/**
	 * Builds the array in enum order, so Percent.ordinal() indexes the matching entry of
	 * getPercentiles(); for example, NINETY_FIVE is index 1 with value 95.0.
	 */
	private static double[] makePercentValues() {
		Percent[] percents = Percent.values();
		double[] p = new double[percents.length];
		for (int i=0;i<percents.length;i++) {
			p[i] = percents[i].getValue();
		}
		return p;
	}
	
	private static final double[] PERCENTS = makePercentValues();
	private static final String PROP_BUFFER_SIZE_SUFFIX = "astyanax.stats.buffer_size";

	private static final String PROP_PUBLISH_INTERVAL_SUFFIX = "astyanax.stats.publish_interval";
	private static final int DEFAULT_PUBLISH_INTERVAL = 60000;

	private static final int DEFAULT_BUFFER_SIZE = 6000; 

	/**
	 * A placeholder of size 1, so that addSample and the getters work before initialize replaces
	 * it.
	 */
	private DataDistribution dataDist = new DataDistribution(1, PERCENTS);
	
	private AtomicLong operationCount = new AtomicLong(0);
	private DataPublisher publisher=null;
	private String clusterName;
	private String keyspaceName;
	
	public NetflixAstyanaxOperationMonitor(String name) {
		// colon-separated name, optionally prefixed with "ASTYANAX:"
		String[] parts = StringUtils.split(name.replace("ASTYANAX:", ""), ":");
		this.clusterName = parts[0];
		
		if (parts.length==3) {
			this.keyspaceName = parts[1];
		}
		
		monitorName = StringUtils.join(parts, "__");
	}

	public void initialize() {

		// The publisher check makes repeated calls no-ops until shutdown clears it.
		if (publisher == null) {

			dataDist = new DataDistribution(getPropValue(PROP_BUFFER_SIZE_SUFFIX, DEFAULT_BUFFER_SIZE), PERCENTS);
			publisher = new DataPublisher(dataDist, getPropValue(PROP_PUBLISH_INTERVAL_SUFFIX, DEFAULT_PUBLISH_INTERVAL));
			publisher.start();

			// Registered last, after the configured distribution is in place.
			MonitorRegistry.getInstance().registerObject(this);
		}
	}

	public void shutdown() {

		if (publisher != null) {
			MonitorRegistry.getInstance().unRegisterObject(this);
			publisher.stop();
			// Cleared so that a later initialize can start again; the count and distribution are
			// kept.
			publisher = null;
		}
	}

	public void addSample(long latency) {
        dataDist.noteValue(latency);
        // Counts every sample since construction; shutdown does not reset it.
        operationCount.incrementAndGet();
	}

	@Monitor(dataSourceName = "NumCompleted", type = DataSourceType.COUNTER, description = "Number of calls completed, excluding failed calls")
	public long getNumCompleted() {
		return operationCount.get();
	}

	@Monitor(dataSourceName = "TotalTimePercentileNumValues", type = DataSourceType.GAUGE, description = "The number of data points used to compute the currently reported percentile values")
	public int getTotalTimePercentileNumValues() {
		return dataDist.getSampleSize();
	}

	@Monitor(dataSourceName = "TotalTimeMillisAvg", type = DataSourceType.GAUGE, description = "Average total time for a call in the recent time slice, in milliseconds")
	public double getTotalTimeAvgRecent() {
		return dataDist.getMean();
	}

	@Monitor(dataSourceName = "TotalTimeMillisMin", type = DataSourceType.GAUGE, description = "Minimum total time for a call in the recent time slice, in milliseconds")
	public double getTotalTimeMinRecent() {
		return dataDist.getMinimum();
	}

	@Monitor(dataSourceName = "TotalTimeMillisMax", type = DataSourceType.GAUGE, description = "Maximum total time for a call in the recent time slice, in milliseconds")
	public double getTotalTimeMaxRecent() {
		return dataDist.getMaximum();
	}

	@Monitor(dataSourceName = "TotalTimeMillis95Percentile", type = DataSourceType.GAUGE, description = "95th percentile in total time to handle a request, in milliseconds")
	public double getTotalTime95thPercentile() {
		return getTotalTimePercentile(Percent.NINETY_FIVE);
	}

	@Monitor(dataSourceName = "TotalTimeMillis99Percentile", type = DataSourceType.GAUGE, description = "99th percentile in total time to handle a request, in milliseconds")
	public double getTotalTime99thPercentile() {
		return getTotalTimePercentile(Percent.NINETY_NINE);
	}

	private double getTotalTimePercentile(Percent p) {
		return dataDist.getPercentiles()[p.ordinal()];
	}
	
	/**
	 * Looks up "cluster.keyspace.suffix" when a keyspace is known, then "cluster.suffix", then
	 * falls back to the default. For example, cluster cl with keyspace ks tries
	 * "cl.ks.astyanax.stats.buffer_size", then "cl.astyanax.stats.buffer_size", and otherwise uses
	 * 6000. Any exception, including one from getInstance, falls through to the default.
	 */
	private int getPropValue(String suffix, int defaultValue) {
		try {
			NetflixConfiguration config = NetflixConfiguration.getInstance();
			if (keyspaceName != null) {
				try {
					return config.getInt(StringUtils.join(Arrays.asList(clusterName, keyspaceName, suffix), "."));
				}
				catch (Exception e) {
					// Ok, didn't find keyspace specific property
				}
			}
			try {
				return config.getInt(StringUtils.join(Arrays.asList(clusterName, suffix), "."));
			}
			catch (Exception e) {
				// Ok, didn't find cluster specific property
			}
		} catch (Exception e) {
			return defaultValue;
		}
		return defaultValue;
		
	}
}
