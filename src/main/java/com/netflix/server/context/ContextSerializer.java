package com.netflix.server.context;

/**
 * Turns a sub-context of the {@link RequestContext} into the string carried in a header, and
 * back. The version written with a context is handed to {@link #deserialize} on the other side.
 */
public interface ContextSerializer<T> {

    String serialize(T toSerialize) throws ContextSerializationException;

    T deserialize(String serialized, int version) throws ContextSerializationException;

    int getVersion();
}
