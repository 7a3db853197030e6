package com.netflix.logging;

/**
 * An object that can return a string for appending to log statements. 
 *
 */
public interface LoggingPrefix {
    
    /**
     * Text put in front of the message with no separator; null or blank means no prefix.
     */
    public String getPrefix();
}
