package com.netflix.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dynamic list of Strings, written as one value with the items separated by commas; blank
 * items are dropped. The default is used while the property is unset.
 */
public class DynamicStringListProperty extends PropertyWrapper<List<String>> {
    public DynamicStringListProperty(String propName, List<String> defaultValue) {
        super(propName, defaultValue);
    }

    public List<String> get() {
        String value = prop.getString();
        if (value == null) {
            return defaultValue;
        }
        List<String> items = new ArrayList<String>();
        for (String item : value.split(",")) {
            if (item.trim().length() > 0) {
                items.add(item.trim());
            }
        }
        return Collections.unmodifiableList(items);
    }

    @Override
    public List<String> getValue() {
        return get();
    }
}
