package com.netflix.nfhystrix.plugins;

import com.netflix.hystrix.HystrixCommandProperties;

/**
 * The dynamic configuration of an NFDependencyCommand: its Hystrix command properties.
 */
public class NFHystrixProperties {

    private final HystrixCommandProperties properties;

    public NFHystrixProperties(HystrixCommandProperties properties) {
        this.properties = properties;
    }
}
