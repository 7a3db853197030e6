package com.netflix.config;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A dynamic set of Strings, written as one value with the items separated by commas; blank
 * items are dropped. The default is used while the property is unset.
 */
public class DynamicStringSetProperty extends PropertyWrapper<Set<String>> {
    public DynamicStringSetProperty(String propName, Set<String> defaultValue) {
        super(propName, defaultValue);
    }

    public Set<String> get() {
        String value = prop.getString();
        if (value == null) {
            return defaultValue;
        }
        Set<String> items = new LinkedHashSet<String>();
        for (String item : value.split(",")) {
            if (item.trim().length() > 0) {
                items.add(item.trim());
            }
        }
        return Collections.unmodifiableSet(items);
    }

    @Override
    public Set<String> getValue() {
        return get();
    }
}
