package com.netflix.config;

/**
 * Marks a class that keeps dynamic properties.
 */
public interface DynamicPropertySupport {
}
