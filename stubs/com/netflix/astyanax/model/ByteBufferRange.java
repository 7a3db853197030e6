/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): a slice of a row's columns (order and count).
 */
package com.netflix.astyanax.model;

public class ByteBufferRange {
    private final boolean reversed;
    private final int limit;

    public ByteBufferRange(boolean reversed, int limit) {
        this.reversed = reversed;
        this.limit = limit;
    }

    public boolean isReversed() {
        return reversed;
    }

    public int getLimit() {
        return limit;
    }
}
