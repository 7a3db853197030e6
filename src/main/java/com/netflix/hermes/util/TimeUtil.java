/*
 * Converts between epoch milliseconds and UTC text in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z';
 * for example, 0 becomes 1970-01-01T00:00:00.000Z.
 */
package com.netflix.hermes.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Versions and expire times are fixed-width ISO 8601 UTC strings, so they sort as strings.
 */
public class TimeUtil {
    private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * SimpleDateFormat is not thread-safe, so each call builds its own format rather than sharing
     * one. Non-lenient parsing rejects out-of-range fields such as month 13.
     */
    private static SimpleDateFormat newFormat() {
        SimpleDateFormat format = new SimpleDateFormat(ISO8601_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    public static String getCurrentTimeInISO8601Format() {
        return convertEpocToISO8601Date(System.currentTimeMillis());
    }

    public static String convertEpocToISO8601Date(long epoc) {
        return newFormat().format(new Date(epoc));
    }

    public static long convertISO8601DateToEpoc(String date) {
        try {
            return newFormat().parse(date).getTime();
        } catch (ParseException e) {
            // Unparseable text becomes an unchecked IllegalArgumentException that carries the
            // input.
            throw new IllegalArgumentException("not an ISO 8601 date: " + date, e);
        }
    }
}
