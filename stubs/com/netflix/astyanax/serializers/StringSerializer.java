/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): UTF-8 strings.
 */
package com.netflix.astyanax.serializers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.netflix.astyanax.Serializer;

/**
 * Shares one instance; null maps to null both ways, decoding a duplicate.
 */
public class StringSerializer implements Serializer<String> {
    private static final StringSerializer instance = new StringSerializer();

    public static StringSerializer get() {
        return instance;
    }

    @Override
    public ByteBuffer toByteBuffer(String obj) {
        return obj == null ? null : ByteBuffer.wrap(obj.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String fromByteBuffer(ByteBuffer bytes) {
        return bytes == null ? null : StandardCharsets.UTF_8.decode(bytes.duplicate()).toString();
    }
}
