/*
 * Reads typed values from a Properties object, and reads or writes object fields named by dotted
 * paths through reflection. Each typed getter goes through the trimming getProperty, treats a
 * blank value as absent and falls back to a default. The reflection helpers search for each path
 * segment from the current class up through its superclasses, and they swallow failures instead of
 * throwing.
 */
package com.netflix.messaging;

import com.netflix.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

public class PropertyUtils {
    public static final String VALUE_FALSE = "false";

    
    public static String getProperty(Properties props, String name) {
        String s = props.getProperty(name);
        return s == null ? s : s.trim();
    }
    
    public static String getProperty(Properties props, String name, String defaultValue) {
        String s = props.getProperty(name);
        return s == null ? defaultValue : s.trim();
    }
    
    /**
     * A missing or blank property yields -1.
     */
    public static int getIntProperty(Properties props, String name) {
        return getIntProperty(props, name, -1);
    }
    
    /**
     * The value is trimmed first, so " 42 " returns 42, while a non-numeric value such as "12a"
     * makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public static int getIntProperty(Properties props, String name, int defaultValue) {
        String val = getProperty(props, name);
        if (StringUtils.isBlank(val)) {
            return defaultValue;
        } else {
            return Integer.parseInt(val);
        }
    }

    public static long getLongProperty(Properties props, String name, long defaultValue) {
        String val = getProperty(props, name);
        if (StringUtils.isBlank(val)) {
            return defaultValue;
        } else {
            return Long.parseLong(val);
        }
    }
    
    /**
     * Any non-blank value other than false, ignoring case, counts as true: "FALSE" gives false,
     * while "no" or "0" gives true.
     */
    public static boolean getBooleanProperty(Properties props, String name, boolean defaultValue) {
        String val = getProperty(props, name);
        if (StringUtils.isBlank(val)) {
            return defaultValue;
        } else {
            return !val.equalsIgnoreCase(VALUE_FALSE);
        }
    }

    /**
     * For the path "a.b" it reads field a of o, then field b of that value, and returns the final
     * value. On any failure, including a segment that no class in the chain declares (the
     * superclass walk then reaches null), it returns the object reached so far instead of
     * throwing.
     */
    public static Object getValueByReflection(String fieldPathName, Object o) {
        try {
            String[] segments = fieldPathName.split("\\.");
            String fieldString;
            Field field = null;
            Class cls = null;
            
            for (int i = 0; i < segments.length; i++) {
                fieldString = segments[i];
                cls = o.getClass();
                // Searching up through superclasses finds inherited private fields; field is reset
                // to null after each segment so that the next search runs.
                while (field == null) {
                    try {
                        field = cls.getDeclaredField(fieldString);
                    } catch (NoSuchFieldException nfe) {
                        cls = cls.getSuperclass();
                    }
                }
                field.setAccessible(true);
                o = field.get(o);
                field = null;
            }
            
            return o;
        } catch (Exception ex) {
           return o;
        } catch (Throwable t) {
            return o;
        }
    }

    /**
     * Walks the path as getValueByReflection does but keeps the owner of the last field, then
     * assigns newValue to that field on it; for "a.b" it sets field b on the value of o.a. All
     * exceptions are ignored, so a bad path gives no signal.
     */
    public static void setValueByReflection(String fieldPathName, Object newValue, Object o) {
        try {
            String[] segments = fieldPathName.split("\\.");
            String fieldString;
            Field field = null;
            Field oldField = null;            
            Object oldObject = null;
            Class cls = null;
            
            for (int i = 0; i < segments.length; i++) {
                fieldString = segments[i];
                cls = o.getClass();
                while (field == null) {
                    try {
                        field = cls.getDeclaredField(fieldString);
                    } catch (NoSuchFieldException nfe) {
                        cls = cls.getSuperclass();
                    }
                }    
                field.setAccessible(true);
                oldObject = o;
                o = field.get(o);
                oldField = field;
                field = null;
            }
           
             oldField.set(oldObject, newValue);
        } catch (Exception ex) {
        }
    }
    
    /**
     * cls carries over between segments, so each segment is searched starting from the class where
     * the previous one was found, and only the last field found is set, statically, on null.
     */
    public static void setStaticValueByReflection(String fieldPathName, Object newValue, Class cls) {
        try {
            String[] segments = fieldPathName.split("\\.");
            String fieldString;
            Field field = null;
            Field oldField = null;            
            
            for (int i = 0; i < segments.length; i++) {
                fieldString = segments[i];
                while (field == null) {
                    try {
                        field = cls.getDeclaredField(fieldString);
                    } catch (NoSuchFieldException nfe) {
                        cls = cls.getSuperclass();
                    }
                }    
                field.setAccessible(true);
                oldField = field;
                field = null;
            }
           
             oldField.set(null, newValue);
        } catch (Exception ex) {
        }
    }
    
    /**
     * Prints only the methods declared by o's own class to standard output, not inherited ones.
     */
    public static void displayAllMethods(Object o) {
        Method[] methods = o.getClass().getDeclaredMethods();
        for (Method method : methods) {
           System.out.println(method);
        }
    }
}
