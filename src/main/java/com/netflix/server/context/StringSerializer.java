package com.netflix.server.context;

/**
 * Serializer of a plain string sub-context: the string is its own serialized form.
 */
final class StringSerializer implements ContextSerializer<String> {

    static final StringSerializer INSTANCE = new StringSerializer();

    private StringSerializer() {
    }

    @Override
    public String serialize(String toSerialize) {
        return toSerialize;
    }

    @Override
    public String deserialize(String serialized, int version) {
        return serialized;
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
