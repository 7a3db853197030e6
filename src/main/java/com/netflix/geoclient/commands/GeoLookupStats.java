/*
 * Keeps process-wide counters of which path each geo lookup took. The single instance registers
 * its @Monitor AtomicLong fields with Servo when the class loads. Both commands call the increment
 * methods. Each one bumps its AtomicLong, and the success, fallback and no-fallback methods also
 * bump a DynamicCounter named with the "geo." prefix.
 */
package com.netflix.geoclient.commands;

import com.netflix.monitoring.MonitorId;
import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;
import com.netflix.servo.monitor.DynamicCounter;
import com.netflix.servo.monitor.Monitors;

import java.util.concurrent.atomic.AtomicLong;

public class GeoLookupStats {
    static final String COUNTER_PREFIX = "geo";

    /**
     * Created eagerly, so Monitors.registerObject runs once during class initialization.
     */
    private static final GeoLookupStats INSTANCE = new GeoLookupStats();

    public static final GeoLookupStats instance() {
        return INSTANCE;
    }

    /**
     * Resolves to "GeoLookupStats" and identifies this object's monitors.
     */
    @MonitorId private final String id = getClass().getSimpleName();

    @Monitor(name = "nativeSuccesses", type = DataSourceType.COUNTER)
    private final AtomicLong nativeSuccesses = new AtomicLong();

    /**
     * The exported monitor name "nativeFailure" differs from the field name. Dashboards see the
     * annotation's name.
     */
    @Monitor(name = "nativeFailure", type = DataSourceType.COUNTER)
    private final AtomicLong nativeFailures = new AtomicLong();

    @Monitor(name = "saasSuccesses", type = DataSourceType.COUNTER)
    private final AtomicLong saasSuccess = new AtomicLong();

    @Monitor(name = "saasFailures", type = DataSourceType.COUNTER)
    private final AtomicLong saasFailures = new AtomicLong();

    @Monitor(name = "requestFallback", type = DataSourceType.COUNTER)
    private final AtomicLong requestFallback = new AtomicLong();

    @Monitor(name = "propertyFallback", type = DataSourceType.COUNTER)
    private final AtomicLong propertyFallback = new AtomicLong();

    @Monitor(name = "noFallback", type = DataSourceType.COUNTER)
    private final AtomicLong noFallback = new AtomicLong();

    /**
     * Private, so INSTANCE is the only registered object.
     */
    private GeoLookupStats() {
        Monitors.registerObject(this);
    }

    public void incrementNativeSuccess() {
        nativeSuccesses.incrementAndGet();
        // Bumps the dynamic counter "geo.from-native".
        DynamicCounter.increment(COUNTER_PREFIX + ".from-native");
    }

    /**
     * Failures are recorded only in the AtomicLong, with no dynamic counter.
     */
    public void incrementNativeFailure() {
        nativeFailures.incrementAndGet();
    }

    public void incrementSaasSuccess() {
        saasSuccess.incrementAndGet();
        DynamicCounter.increment(COUNTER_PREFIX + ".from-saas");
    }

    public void incrementSaasFailure() {
        saasFailures.incrementAndGet();
    }

    public void incrementRequestFallback() {
        requestFallback.incrementAndGet();
        DynamicCounter.increment(COUNTER_PREFIX + ".from-request-fallback");
    }

    public void incrementPropertyFallback() {
        propertyFallback.incrementAndGet();
        DynamicCounter.increment(COUNTER_PREFIX + ".from-property-fallback");
    }

    /**
     * Called when the request had no fallback countries and the property had no country, just
     * before GeoLookupFallbackCommand throws IllegalStateException.
     */
    public void incrementNoFallback() {
        noFallback.incrementAndGet();
        DynamicCounter.increment(COUNTER_PREFIX + ".from-no-fallback");
    }
}
