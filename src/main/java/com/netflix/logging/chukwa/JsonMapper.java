/*
 * Holds one Jackson ObjectMapper that is shared by all JSON reading and writing in this package.
 */
package com.netflix.logging.chukwa;

import org.codehaus.jackson.map.ObjectMapper;

public class JsonMapper {
    private static final ObjectMapper INSTANCE = new ObjectMapper();

    public static ObjectMapper getInstance() {
        return INSTANCE;
    }
}
