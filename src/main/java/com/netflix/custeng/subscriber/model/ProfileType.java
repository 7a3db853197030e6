package com.netflix.custeng.subscriber.model;

/**
 * Lower-case names are the exact strings valueOf accepts, e.g. "streaming".
 */
public enum ProfileType {
    dvd, streaming;
}
