package com.netflix.custeng.subscriber.model;

/**
 * This enum represents the allowed closed captioning font styles
 */
public enum CCFontStyle {
    /**
     * Names must match the stored strings exactly. CCAttributes converts them with valueOf.
     */
    MONOSPACED_SERIF, PROPORTIONAL_SERIF, MONOSPACED_SANS_SERIF, PROPORTIONAL_SANS_SERIF, CASUAL, CURSIVE,
    SMALL_CAPITALS
}
