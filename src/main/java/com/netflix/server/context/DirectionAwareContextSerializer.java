package com.netflix.server.context;

/**
 * A serializer of a bi-directional context: one that travels with the request to a service and
 * comes back, possibly changed, with its response. It is told which way the context is going.
 */
public interface DirectionAwareContextSerializer<T> extends ContextSerializer<T> {

    enum Direction {
        /** Read from an incoming request or response. */
        Inbound,
        /** Written to an outgoing request or response. */
        Outbound
    }

    String serialize(T toSerialize, Direction direction) throws ContextSerializationException;

    T deserialize(String serialized, int version, Direction direction) throws ContextSerializationException;
}
