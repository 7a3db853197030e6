package com.netflix.custeng.subscriber.model.mutations;

/**
 * This enum lists possible values for a customer's connection state with an Apple TV
 */
public enum AppleTVConnectionStatus {
    /**
     * AccountUpdates stores these constants through name(), so renaming one changes the stored
     * value.
     */
    enabled, disabled; 
}
