/*
 * Declares typed reads of named properties. Each method takes a string key, and most also take a
 * default value of the returned type; the rest read calendar values or compare today against them.
 * Implementations decide where values come from and how they are parsed.
 */
package com.netflix.apputils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Get properties as if you were a web server.
 *
 *
 */
public interface IWebsitePropertyReader {
    public String getStringProperty(String key);

    public String getStringProperty(String key, String defaultValue);

    public int getIntProperty(String key, int defaultValue);

    public long getLongProperty(String key, long defaultValue);

    public float getFloatProperty(String key, float defaultValue);

    /**
     * The boxed Boolean overload accepts a null default, which the primitive boolean one cannot.
     */
    public Boolean getBooleanProperty(String key, Boolean defaultValue);

    public boolean getBooleanProperty(String key, boolean defaultValue);

    public java.util.ArrayList<Integer> getIntegerArrayProperty(String key,
                                                                String separator);

    public boolean isTodayAfterCalendarProperty(String key);

    public boolean isTodayBetweenCalendarProperties(String fromKey,
                                                    String toKey);

    public Calendar getCalendarProperty(String key);

    public boolean hasUnderConstructionValue(String key, String defaultValue);
}
