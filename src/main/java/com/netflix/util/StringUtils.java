package com.netflix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * String helpers: blank checks and comma-separated lists.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * @return true if s is null, empty or only whitespace
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Splits a comma-separated list, trimming each value and dropping empty ones: "DD, BR" gives
     * {"DD", "BR"} and "" gives no values.
     */
    public static String[] splitCsv(String csv) {
        List<String> values = new ArrayList<String>();
        for (String value : csv.split(",")) {
            value = value.trim();
            if (value.length() > 0) {
                values.add(value);
            }
        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * Joins the values' text forms with commas, in iteration order: "DD,BR".
     */
    public static String formatCsv(Collection<?> values) {
        StringBuilder buf = new StringBuilder();
        for (Object value : values) {
            if (buf.length() > 0) {
                buf.append(',');
            }
            buf.append(value);
        }
        return buf.toString();
    }
}
