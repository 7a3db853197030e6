package com.netflix.logging;

import com.netflix.config.FastProperty;
import com.netflix.logging.aggregator.IAggregatorStatusWriter;
import com.netflix.logging.aggregator.ICounterAggregator;
import com.netflix.logging.dto.CountEntry;

import java.io.PrintWriter;

/**
 * A class that can be used to aggregate the number
 * of times certain events are done by an application.
 * <p/>
 * Counting only happens after one of the start methods has been called.
 * <p/>
 * When started in real time mode, the configuration parameter
 * "netflix.logging.realtimecounters" (default true) decides whether
 * the real time counter aggregator is used.
 */
public class Counter {
    
    /**
     * Set by either start method and cleared by stop. Until then, increment returns 0 and records
     * nothing.
     */
    private static boolean hasStarted = false;

    private static ICounterAggregator counterAggregator;
    private static ICounterAggregator realtimeCounterAggregator;

    private static FastProperty.BooleanProperty REAL_TIME_COUNTERS_PROPERTY;

    private static IAggregatorStatusWriter statusWriter;

    /**
     * Use this method to increment the value of the counter by the amount "incrementBy"
     * for a given "name". Returns 0 if the counter has not been started.
     */
    public static int increment(String name, int incrementBy) {
    	// The warn flag does not affect the result.
    	if (!isCountingEnabled(true)) {
            return 0;
        }

    	// This aggregator exists only after a real-time start with
    	// netflix.logging.realtimecounters true. Counts go to it in addition to the main
    	// aggregator.
    	if (realtimeCounterAggregator != null) {
            realtimeCounterAggregator.increment(name, incrementBy);
        }

        // counterAggregator is set only by the non-real-time start paths, so one of them must have
        // run before counting.
        return counterAggregator.increment(name, incrementBy);
    }

    /**
     * Increments the counter by 1.
     */
    public static int increment(String name) {
        return increment(name, 1);
    }
    
    /**
     * Get a counter entry corresponding to the "name"
     */
    public static CountEntry getValue(String name) {
        // Unlike increment, the getters and clear do not check hasStarted.
        return counterAggregator.getValue(name);
    }
    
    /**
     * Get the counter value for the given "name"
     * for a given country
     */
    public static CountEntry getValue(String name, String isoCountryCode) {
        return counterAggregator.getValue(name, isoCountryCode);
    }
    
    /**
     * This method will delete all values in the counter
     * aggregator.
     */
    public static void clear() {
        counterAggregator.clear();
    }
    
    /**
     * Write all the stats out from the counter (really its aggregator)
     * in HTML format.
     */
    public static void writeToHtml(PrintWriter printWriter,
            boolean withPerDayStats) {
        if (statusWriter != null)
            statusWriter.writeToHtml(printWriter, withPerDayStats);
    }

    /**
     * Used to print out the counter stats from its aggregator in JSON format.
     */
    public static void writeToJson(PrintWriter printWriter,
            boolean withPerDayStats) {
        if (statusWriter != null)
            statusWriter.writeToJson(printWriter, withPerDayStats);
    }

    public static boolean isCountingEnabled(boolean warn) {
        if (!isAvailableForUse()) {
            return false;
        }
        return true;
    }

    public static boolean isAvailableForUse() {
        return hasStarted;
    }

    /**
     * Starts the given aggregator and marks the counter as available for use.
     */
    static void start(ICounterAggregator aggregator,
            IAggregatorStatusWriter aggregatorStatusWriter) {
        // The aggregator and writer are in place before hasStarted turns true.
        counterAggregator = aggregator;
        statusWriter = aggregatorStatusWriter;
        counterAggregator.start();
        hasStarted = true;
    }

    /**
     * When isRealTime is true and the property is false, the aggregator is neither started nor
     * kept, yet the counter is still marked started.
     */
    static void start(ICounterAggregator aggregator,
    		boolean isRealTime) {

    	if (isRealTime) {
    		REAL_TIME_COUNTERS_PROPERTY = new FastProperty.BooleanProperty("netflix.logging.realtimecounters", true);
    		// Read once at start. Later changes to the property do not add or remove the real-time
    		// aggregator.
    		if (REAL_TIME_COUNTERS_PROPERTY.get()) {
    			aggregator.start();
    			realtimeCounterAggregator = aggregator;
    		}
    	} else {
    		aggregator.start();
            counterAggregator = aggregator;
    	}

        hasStarted = true;
    }

    /**
     * Stops the counter aggregator and marks the counter as no longer available.
     */
    static void stop() {
        // Only the main aggregator is stopped. realtimeCounterAggregator keeps its reference.
        if (hasStarted) {
            counterAggregator.stop();
        	hasStarted = false;
        }
    }

}
