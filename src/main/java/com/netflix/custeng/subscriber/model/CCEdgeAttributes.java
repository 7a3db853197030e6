package com.netflix.custeng.subscriber.model;

/**
 * This enum represents the allowed closed captioning edge attributes
 */
public enum CCEdgeAttributes {
    /**
     * Names must match the stored strings exactly. NONE differs from unset.
     */
    NONE, RAISED, DEPRESSED, UNIFORM, DROP_SHADOW
}
