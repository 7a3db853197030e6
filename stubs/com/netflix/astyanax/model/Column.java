/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): one column read from a row.
 */
package com.netflix.astyanax.model;

import java.nio.charset.StandardCharsets;

public class Column<C> {
    private final C name;
    private final byte[] value;

    public Column(C name, byte[] value) {
        this.name = name;
        this.value = value;
    }

    public C getName() {
        return name;
    }

    public String getStringValue() {
        return new String(value, StandardCharsets.UTF_8);
    }

    public byte[] getByteArrayValue() {
        return value.clone();
    }
}
