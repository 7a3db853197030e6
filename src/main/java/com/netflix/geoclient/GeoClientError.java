/*
 * Lists the client's error kinds, each with a numeric id and a message. Each kind also keeps a
 * count of how often it occurred in this JVM. incrementCnt bumps that in-memory count and a servo
 * counter keyed by the id. GeoClientException calls it whenever one is constructed.
 */
package com.netflix.geoclient;

import com.netflix.servo.monitor.DynamicCounter;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Error types.
 *
 */
public enum GeoClientError {
    /**
     * Ids in the 1000s are lookup or response problems, 1100s timeouts, 1500 vendor errors and
     * 2000 a generic internal error.
     */
    NO_SERVERS_AVAILABLE(1000, "No healthy edgescape servers found in discovery"),
    EMPTY_RESPONSE(1001, "Edgescape returned an empty response"),
    INVALID_COUNTRY_CODE(1002, "Edgescape returned invalid country code"),
    DEFAULT_ANSWER(1003, "default answer"),
    CORRUPTION_IN_RESPONSE(1005, "Detected corruption in the response"),
    READ_TIMEOUT(1100, "Timeout exceeded"),
    CONNECT_TIMEOUT(1101, "Timeout exceeded"),
    VENDOR_ERROR(1500, "Edgescape vendor error code"),
    GENERIC(2000, "Internal error");

    private final int _id;
    private final String _msg;
    private final AtomicLong _cnt;

    GeoClientError(int id, String msg) {
        this._id = id;
        this._msg = msg;
        this._cnt = new AtomicLong();
    }

    public int getId() {
        return _id;
    }

    public String getMessage() {
        return _msg;
    }

    public void incrementCnt() {
        _cnt.incrementAndGet();
        // The counter name carries only the id, e.g. "geoclient: error: 1100" for READ_TIMEOUT.
        DynamicCounter.increment("geoclient: error: " + _id);
    }

    public long getCnt() {
        return _cnt.get();
    }
}
