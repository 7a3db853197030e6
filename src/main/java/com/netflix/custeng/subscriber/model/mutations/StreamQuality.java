/*
 * Stream quality choices; each constant's name is its only data.
 */
package com.netflix.custeng.subscriber.model.mutations;

public enum StreamQuality {
    NoHDStreams,
    HDStreams,
    EconomyStreams
}
