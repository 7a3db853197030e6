package com.netflix.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import com.google.common.base.Predicate;

/**
 * A dynamic property whose value depends on the context of the call. Its value is a JSON list of
 * entries, each with a value and an optional condition, e.g.
 * <pre>
 * [{"if": {"rc:devType": ["12", "13"], "rc:isoCountry": ["US"]}, "value": 50},
 *  {"value": 10}]
 * </pre>
 * The first entry whose condition the predicate accepts (an entry without one always matches)
 * gives the value; with no match, or while the property is unset, the default is used. A value
 * that is not such a list is used in every context.
 */
public class DynamicContextualProperty<T> extends PropertyWrapper<T> {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Predicate<Map<String, Collection<String>>> predicate;
    private volatile List<Map<String, Object>> entries;

    public DynamicContextualProperty(String propName, T defaultValue, Predicate<Map<String, Collection<String>>> predicate) {
        super(propName, defaultValue);
        this.predicate = predicate;
        propertyChanged();
    }

    @Override
    protected void propertyChanged() {
        String value = prop.getString();
        List<Map<String, Object>> parsed = null;
        if (value != null && value.trim().startsWith("[")) {
            try {
                parsed = MAPPER.readValue(value, new TypeReference<List<Map<String, Object>>>() { });
            } catch (Exception e) {
                parsed = null;
            }
        }
        if (parsed == null && value != null) {
            parsed = Collections.singletonList(Collections.<String, Object>singletonMap("value", value));
        }
        entries = parsed;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getValue() {
        List<Map<String, Object>> current = entries;
        if (current == null) {
            return defaultValue;
        }
        for (Map<String, Object> entry : current) {
            Object condition = entry.get("if");
            if (condition == null || predicate.apply(asConditions((Map<String, Object>) condition))) {
                return convert(entry.get("value"));
            }
        }
        return defaultValue;
    }

    private static Map<String, Collection<String>> asConditions(Map<String, Object> condition) {
        Map<String, Collection<String>> conditions = new java.util.LinkedHashMap<String, Collection<String>>();
        for (Map.Entry<String, Object> e : condition.entrySet()) {
            Collection<String> values = new ArrayList<String>();
            if (e.getValue() instanceof Collection) {
                for (Object o : (Collection<?>) e.getValue()) {
                    values.add(String.valueOf(o));
                }
            } else {
                values.add(String.valueOf(e.getValue()));
            }
            conditions.put(e.getKey(), values);
        }
        return conditions;
    }

    /** The entry's value in the type of the default (a String when the default is null). */
    @SuppressWarnings("unchecked")
    private T convert(Object value) {
        if (value == null) {
            return defaultValue;
        }
        String s = String.valueOf(value).trim();
        try {
            return parse(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @SuppressWarnings("unchecked")
    private T parse(String s) {
        if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(s);
        } else if (defaultValue instanceof Long) {
            return (T) Long.valueOf(s);
        } else if (defaultValue instanceof Float) {
            return (T) Float.valueOf(s);
        } else if (defaultValue instanceof Double) {
            return (T) Double.valueOf(s);
        } else if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(s);
        }
        return (T) s;
    }
}
