package com.netflix.eventbus.persistence;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Reads a {@link PersistedData} from the value of a property: JSON such as
 * {@code {"type":"EventFilter","filters":["a = 'x'"]}}, URL encoded (UTF-8) so that the list
 * separator of the configuration does not split it.
 */
public class Serializer {

    private static class Json {
        PersistedData.Type type;
        List<String> filters;
    }

    /**
     * @throws IllegalArgumentException if the value is not such JSON.
     */
    public static PersistedData deserializeDataFromJson(String value) throws UnsupportedEncodingException {
        String json = URLDecoder.decode(value, "UTF-8");
        Json parsed;
        try {
            parsed = new Gson().fromJson(json, Json.class);
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException("Invalid eventbus property value: " + json, e);
        }
        if (null == parsed) {
            throw new IllegalArgumentException("Empty eventbus property value.");
        }
        PersistedData.Type type = null == parsed.type ? PersistedData.Type.EventFilter : parsed.type;
        return new PersistedData(type, null == parsed.filters ? null : new LinkedHashSet<String>(parsed.filters));
    }
}
