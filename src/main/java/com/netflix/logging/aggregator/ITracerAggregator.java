package com.netflix.logging.aggregator;

import com.netflix.logging.Tracer;
import com.netflix.logging.dto.TracerEntry;

/**
 * Collects Tracer objects between start and stop. getValue looks up an entry by key and subKey,
 * and clear drops what was collected.
 */
public interface ITracerAggregator {

    /**
     * Aggregates the tracer object
     *
     * @param tracerObject the tracer object to aggregate
     **/
    void aggregate(Tracer tracerObject);

    /**
     * Method to get the value in Tracer Entry against the key
     *
     * @param key the key
     * @return the tracer entry
     **/
    TracerEntry getValue(String key, String subKey);

    /**
     * Will start the Aggregator
     **/
    void start();

    /**
     * Will clear the data structure that holds the aggregated data
     **/
    void clear();

    /**
     * Stop method to stop the aggregation interval
     **/
    void stop();
}
