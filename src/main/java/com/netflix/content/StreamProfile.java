/*
 * Declares the id, type and name a stream profile reports for counters.
 */
package com.netflix.content;

public interface StreamProfile {
    public int getStreamProfileId();
    
    public String getProfileTypeForCounter();
    
    public String getProfileNameForCounter();
}
