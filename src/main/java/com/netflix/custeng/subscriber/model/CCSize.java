package com.netflix.custeng.subscriber.model;

/**
 * This enum represents the allowed closed captioning sizes
 */
public enum CCSize {
    /**
     * Names must match the stored strings exactly. CCAttributes converts them with valueOf.
     */
    SMALL, MEDIUM, LARGE
}
