package com.netflix.server.context;

/**
 * A bi-directional context that takes in the changes of another copy of itself, such as the one
 * a service sent back, instead of being replaced by it.
 */
public interface MergeableContext {

    void merge(MergeableContext other);
}
