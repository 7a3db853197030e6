package com.netflix.custeng.subscriber.model;

/**
 * This enum represents the allowed closed captioning colours
 */
public enum CCColour {
    /**
     * Names must match the stored strings exactly. CCAttributes converts them with valueOf.
     */
    WHITE, BLACK, RED, GREEN, BLUE, YELLOW, MAGENTA, CYAN
}
