/*
 * Stand-in for the outside servo SortedTagList: tags ordered by key, made with a builder.
 */
package com.netflix.servo.tag;

import java.util.Map;
import java.util.TreeMap;

public final class SortedTagList extends BasicTagList {

    private SortedTagList(Map<String, String> tags) {
        super(tags);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, String> tags = new TreeMap<String, String>();

        public Builder withTag(String key, String value) {
            tags.put(key, value);
            return this;
        }

        public SortedTagList build() {
            return new SortedTagList(tags);
        }
    }
}
