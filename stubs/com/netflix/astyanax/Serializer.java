/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): turns keys, column names and values into bytes and back.
 */
package com.netflix.astyanax;

import java.nio.ByteBuffer;

public interface Serializer<T> {
    ByteBuffer toByteBuffer(T obj);

    T fromByteBuffer(ByteBuffer bytes);
}
