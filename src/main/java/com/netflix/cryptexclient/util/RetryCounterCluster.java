package com.netflix.cryptexclient.util;

import com.netflix.servo.monitor.DynamicCounter;
import com.netflix.servo.monitor.MonitorConfig;

/**
 * Counts the failed attempts of a retried operation, tagged by attempt number.
 */
public class RetryCounterCluster {
    private final String name;

    public RetryCounterCluster(String name) {
        this.name = name;
    }

    public void incrementFailureRetryCount(int attempt) {
        DynamicCounter.increment(MonitorConfig.builder(name + ".failureRetry")
                .withTag("attempt", Integer.toString(attempt)).build());
    }
}
