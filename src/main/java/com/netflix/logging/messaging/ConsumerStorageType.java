/*
 * Maps each storage kind to a fixed numeric code and looks a kind up again from that code written
 * as a decimal string.
 */
package com.netflix.logging.messaging;

import java.util.HashMap;
import java.util.Map;

public enum ConsumerStorageType {
    XML(1000),
    DB(1001);

    /**
     * Built once when the class loads, keyed by each code's decimal text, so "1000" maps to XML
     * and "1001" maps to DB.
     */
    private static final Map<String, ConsumerStorageType> values = getEnumValues();

    private final int code;

    ConsumerStorageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private static Map<String, ConsumerStorageType> getEnumValues() {
        final Map<String, ConsumerStorageType> values = new HashMap<String, ConsumerStorageType>();

        for (ConsumerStorageType consumerStorageType : ConsumerStorageType.values()) {
            values.put(consumerStorageType.getCode() + "", consumerStorageType);
        }
        return values;
    }

    /**
     * Returns null for any string other than exactly "1000" or "1001", so leading zeros or
     * surrounding spaces do not match.
     */
    public static ConsumerStorageType getEnum(String code) {
        return values.get(code);
    }
}
