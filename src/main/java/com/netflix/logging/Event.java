package com.netflix.logging;

/**
 * Receives named values.
 * 
 */
public interface Event  {
    /**
     * Stores value under name. Null and repeated names are left to implementations.
     */
    public void put(String name, Object value);
}
