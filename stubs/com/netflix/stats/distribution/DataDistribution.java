/*
 * Stand-in for the outside stats DataDistribution: buffers the values noted during one interval
 * (the latest bufferSize of them) and, on publish, computes their sample size, mean, minimum,
 * maximum, standard deviation and the requested percentiles, then starts a new interval. The
 * getters return the last published figures.
 */
package com.netflix.stats.distribution;

import java.util.Arrays;
import java.util.Date;

public class DataDistribution {

    private final double[] buffer;
    private final double[] percents;
    private long noted;

    private int sampleSize;
    private double mean;
    private double minimum;
    private double maximum;
    private double stdDev;
    private double[] percentiles;
    private long timestampMillis;

    public DataDistribution(int bufferSize, double[] percents) {
        this.buffer = new double[Math.max(1, bufferSize)];
        this.percents = percents.clone();
        this.percentiles = new double[percents.length];
    }

    public synchronized void noteValue(double value) {
        buffer[(int) (noted % buffer.length)] = value;
        noted++;
    }

    /** Computes the figures of the values noted since the last publish and clears them. */
    public void publish() {
        synchronized (this) {
            int n = (int) Math.min(noted, buffer.length);
            double[] values = Arrays.copyOf(buffer, n);
            noted = 0;
            Arrays.sort(values);
            Distribution d = new Distribution();
            for (double v : values) {
                d.noteValue(v);
            }
            sampleSize = n;
            mean = d.getMean();
            minimum = d.getMinimum();
            maximum = d.getMaximum();
            stdDev = d.getStdDev();
            double[] p = new double[percents.length];
            for (int i = 0; i < percents.length && n > 0; i++) {
                // Nearest rank: the smallest value with at least percents[i] % of the values at or below it.
                int rank = (int) Math.ceil(percents[i] / 100.0 * n);
                p[i] = values[Math.min(n - 1, Math.max(0, rank - 1))];
            }
            percentiles = p;
            timestampMillis = System.currentTimeMillis();
        }
    }

    public synchronized int getSampleSize() {
        return sampleSize;
    }

    public synchronized double getMean() {
        return mean;
    }

    public synchronized double getMinimum() {
        return minimum;
    }

    public synchronized double getMaximum() {
        return maximum;
    }

    public synchronized double getStdDev() {
        return stdDev;
    }

    public synchronized double[] getPercentiles() {
        return percentiles.clone();
    }

    public synchronized long getTimestampMillis() {
        return timestampMillis;
    }

    /** The time of the last publish, as text. */
    public synchronized String getTimestamp() {
        return new Date(timestampMillis).toString();
    }
}
