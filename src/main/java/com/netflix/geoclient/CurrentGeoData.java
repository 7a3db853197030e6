package com.netflix.geoclient;

import com.netflix.lang.ThreadVariable;

/**
 * Holds the last geo data response for the current thread.
 *
 */
public final class CurrentGeoData {
    /**
     * Per-thread holder: data set on one thread is not seen by get on another.
     */
    private static final ThreadVariable<GeoData> GEODATA = new ThreadVariable<GeoData>();

    private CurrentGeoData() {}

    /**
     * Fetches the geo data for the current thread.
     */
    public static GeoData get() {
        return GEODATA.get();
    }

    /**
     * Sets geo data for the current thread.
     */
    public static void set(GeoData data) {
        GEODATA.set(data);
    }
}
