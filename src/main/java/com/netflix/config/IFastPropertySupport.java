package com.netflix.config;

/**
 * Used for property classes that maintain a fast value cache internally.
 */
public interface IFastPropertySupport extends DynamicPropertySupport {}
