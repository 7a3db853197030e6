package com.netflix.niws.client;

import java.util.List;
import java.util.Map;

/**
 * Reads HTTP header values regardless of the case of the header name.
 */
public class HeaderUtils {

    /**
     * The first value of the named header, or null.
     */
    public static String getHeaderValue(String name, Map<String, List<String>> headers) {
        if (headers == null || name == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (name.equalsIgnoreCase(e.getKey()) && e.getValue() != null && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    /**
     * The max-age of a Cache-Control value in seconds; 0 for no-cache or no-store; -1 when it
     * gives none.
     */
    public static long getCacheControlMaxAge(String cacheControlValue) {
        long maxAge = -1;
        for (String directive : cacheControlValue.split(",")) {
            String d = directive.trim().toLowerCase();
            if (d.equals("no-cache") || d.equals("no-store")) {
                return 0;
            }
            if (d.startsWith("max-age=")) {
                maxAge = Long.parseLong(d.substring("max-age=".length()).trim());
            }
        }
        return maxAge;
    }
}
