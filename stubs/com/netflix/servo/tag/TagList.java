/*
 * Stand-in for the outside servo TagList: key/value tags of a monitor.
 */
package com.netflix.servo.tag;

import java.util.Map;

public interface TagList {
    /** The value of the tag with this key, or null. */
    String getValue(String key);

    Map<String, String> asMap();
}
