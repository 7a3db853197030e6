package com.netflix.stats.distribution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataDistributionTest {

    @Test
    public void publishSummarizesTheIntervalsLatestValuesAndStartsANewOne() {
        DataDistribution dist = new DataDistribution(100, new double[] {50.0, 99.0});
        for (int i = 1; i <= 120; i++) {
            dist.noteValue(i);
        }
        dist.publish();
        // Only the latest 100 values (21..120) are kept.
        assertEquals(100, dist.getSampleSize());
        assertEquals(70.5, dist.getMean(), 1e-9);
        assertEquals(21.0, dist.getMinimum(), 0.0);
        assertEquals(120.0, dist.getMaximum(), 0.0);
        assertArrayEquals(new double[] {70.0, 119.0}, dist.getPercentiles(), 0.0);

        dist.noteValue(5);
        dist.publish();
        assertEquals(1, dist.getSampleSize());
        assertEquals(0.0, dist.getStdDev(), 0.0);
    }
}
