/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): builds a column slice.
 */
package com.netflix.astyanax.util;

import com.netflix.astyanax.model.ByteBufferRange;

/**
 * Slices carry only direction and limit, no column bounds.
 */
public class RangeBuilder {
    private boolean reversed = false;
    private int limit = Integer.MAX_VALUE;

    public RangeBuilder setReversed(boolean reversed) {
        this.reversed = reversed;
        return this;
    }

    public RangeBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public ByteBufferRange build() {
        return new ByteBufferRange(reversed, limit);
    }
}
