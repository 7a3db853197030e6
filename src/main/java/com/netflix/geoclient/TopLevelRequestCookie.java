/*
 * Parses a "country|timestamp" value: fewer than two fields throws, extra fields are ignored, and
 * a non-numeric timestamp throws NumberFormatException.
 */
package com.netflix.geoclient;

import com.netflix.type.ISOCountry;
import com.netflix.type.NFCountry;

public class TopLevelRequestCookie {
    private static final int INDEX_COUNTRY = 0;
    private static final int INDEX_TIMESTAMP = 1;

    private final ISOCountry _country;
    private final long _timestamp;

    TopLevelRequestCookie(String cookieValue) {
        // split takes a regex, so the pipe must be escaped.
        String[] fields = cookieValue.split("\\|");
        if (fields == null || fields.length <= 1) {
            throw new IllegalArgumentException("Bad cookie value: " + cookieValue);
        }
        _country = NFCountry.findInstance(fields[INDEX_COUNTRY]);
        _timestamp = Long.valueOf(fields[INDEX_TIMESTAMP]);
    }

    public long getTimestamp() {
        return _timestamp;
    }

    public ISOCountry getCountry() {
        return _country;
    }
}
