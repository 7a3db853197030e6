/*
 * Stand-in for the outside servo BasicTagList: an immutable set of tags, ordered by key.
 */
package com.netflix.servo.tag;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class BasicTagList implements TagList {

    public static final BasicTagList EMPTY = new BasicTagList(new TreeMap<String, String>());

    private final SortedMap<String, String> tags;

    /**
     * Servo's constructor is public and takes Tags; this package-private one copies a map.
     */
    BasicTagList(Map<String, String> tags) {
        this.tags = Collections.unmodifiableSortedMap(new TreeMap<String, String>(tags));
    }

    @Override
    public String getValue(String key) {
        return tags.get(key);
    }

    @Override
    public Map<String, String> asMap() {
        return tags;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagList && tags.equals(((TagList) o).asMap());
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
