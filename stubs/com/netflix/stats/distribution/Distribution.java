/*
 * Stand-in for the outside stats Distribution: running count, mean, minimum, maximum and standard
 * deviation of the values noted since the last clear.
 */
package com.netflix.stats.distribution;

public class Distribution {

    private long numValues;
    private double sum;
    private double sumOfSquares;
    private double minimum;
    private double maximum;

    public synchronized void noteValue(double value) {
        if (numValues == 0 || value < minimum) {
            minimum = value;
        }
        if (numValues == 0 || value > maximum) {
            maximum = value;
        }
        numValues++;
        sum += value;
        sumOfSquares += value * value;
    }

    public synchronized void clear() {
        numValues = 0;
        sum = 0;
        sumOfSquares = 0;
        minimum = 0;
        maximum = 0;
    }

    public synchronized long getNumValues() {
        return numValues;
    }

    public synchronized double getMean() {
        return numValues == 0 ? 0.0 : sum / numValues;
    }

    public synchronized double getMinimum() {
        return minimum;
    }

    public synchronized double getMaximum() {
        return maximum;
    }

    /** The population standard deviation. */
    public synchronized double getStdDev() {
        if (numValues == 0) {
            return 0.0;
        }
        double mean = sum / numValues;
        return Math.sqrt(Math.max(0.0, sumOfSquares / numValues - mean * mean));
    }
}
