package com.netflix.gaas.request;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The JSON mapper of the chart requests: fields that are null (a series without a name or x
 * values) are left out.
 */
public class DefaultObjectMapper extends ObjectMapper {
    public DefaultObjectMapper() {
        setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }
}
