package com.netflix.geoclient;

import com.netflix.geoclient.GeoPolicy.Status;
import com.netflix.lang.ThreadVariable;

/**
 * Holds the last geo status for the current thread.
 *
 */
public final class CurrentCountryStatus {
    /**
     * Per-thread holder: a status set on one thread is not seen by get on another.
     */
    private static final ThreadVariable<Status> COUNTRY_STATUS = new ThreadVariable<Status>();

    private CurrentCountryStatus() {}

    /**
     * Fetches the geo status for the current thread.
     */
    public static Status get() {
        return COUNTRY_STATUS.get();
    }

    /**
     * Sets the country status for the current thread.
     */
    public static void set(Status data) {
        COUNTRY_STATUS.set(data);
    }
}
