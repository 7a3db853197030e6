/*
 * Reads two configuration properties into sets of names, one for properties and one for
 * environment variables, through the shared readSet helper. Nothing is cached, so each call reads
 * the current configuration.
 */
package com.netflix.status.resources;

import com.netflix.config.ConfigurationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Names of the properties and environment variables whose values the status pages hide: the
 * comma separated lists in {@value #MASKED_PROPERTIES_PROP} and {@value #MASKED_ENV_PROP}.
 */
public class MaskedResourceHelper {

    public static final String MASKED_PROPERTIES_PROP = "netflix.platform.status.masked.properties";
    public static final String MASKED_ENV_PROP = "netflix.platform.status.masked.env";

    public static Set<String> getMaskedPropertiesSet() {
        return readSet(MASKED_PROPERTIES_PROP);
    }

    public static Set<String> getMaskedEnvSet() {
        return readSet(MASKED_ENV_PROP);
    }

    private static Set<String> readSet(String propertyName) {
        String[] names = ConfigurationManager.getConfigInstance().getStringArray(propertyName);
        // A missing property gives null or an empty array; both return the immutable empty set,
        // while the other path returns a new mutable HashSet.
        if (null == names || names.length == 0) {
            return Collections.emptySet();
        }
        Set<String> toReturn = new HashSet<String>();
        for (String name : Arrays.asList(names)) {
            // Entries are trimmed and blank ones dropped, so "a, ,a " yields just {"a"}.
            if (!name.trim().isEmpty()) {
                toReturn.add(name.trim());
            }
        }
        return toReturn;
    }
}
