package com.netflix.custeng.subscriber.model;

/**
 * This enum represents the allowed closed captioning opacity for colours
 */
public enum CCOpacity {
    /**
     * NONE is a stored value, separate from a null field.
     */
    OPAQUE, SEMI_TRANSPARENT, NONE
}
