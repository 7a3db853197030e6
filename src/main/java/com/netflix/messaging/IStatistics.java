package com.netflix.messaging;

/**
 * The status page shows getStats in HTML mode and getMachineReadableStats otherwise.
 */
public interface IStatistics {
    // Get the name.
    String getName();

    // Get stats in a human readable format.
    String getStats();

    // Get stats in a machine readable format.
    String getMachineReadableStats();

}
