package com.netflix.server.context;

/**
 * One named sub-context of a {@link RequestContext}: the context object with its serializer, or
 * the serialized form read from a header, deserialized when first asked for. A context whose
 * serializer is a {@link DirectionAwareContextSerializer} is bi-directional: it also comes back
 * with responses.
 */
final class ContextHolder<T> {

    private final String name;
    private final String rawSerializedForm;
    private final int rawVersion;
    private final String serializerClassName;
    private final boolean biDirectional;
    private ContextSerializer<T> serializer;
    private T context;
    private boolean updatedExternally;

    ContextHolder(T context, String name, ContextSerializer<T> serializer) {
        this.context = context;
        this.name = name;
        this.serializer = serializer;
        this.serializerClassName = serializer.getClass().getName();
        this.biDirectional = serializer instanceof DirectionAwareContextSerializer;
        this.rawSerializedForm = null;
        this.rawVersion = serializer.getVersion();
    }

    /** A context as read from a header, not yet deserialized. */
    ContextHolder(String name, String rawSerializedForm, int version, String serializerClassName, boolean biDirectional) {
        this.name = name;
        this.rawSerializedForm = rawSerializedForm;
        this.rawVersion = version;
        this.serializerClassName = serializerClassName;
        this.biDirectional = biDirectional;
    }

    String getName() {
        return name;
    }

    boolean isBiDirectional() {
        return biDirectional;
    }

    boolean hasRawSerializedForm() {
        return rawSerializedForm != null;
    }

    String getRawSerializedForm() {
        return rawSerializedForm;
    }

    int getRawVersion() {
        return rawVersion;
    }

    String getSerializerClassName() {
        return serializerClassName;
    }

    ContextSerializer<T> getSerializer() {
        return serializer;
    }

    /** The context, or null while it is only held in serialized form. */
    T getContext() {
        return context;
    }

    void setDeserialized(T context, ContextSerializer<T> serializer) {
        this.context = context;
        this.serializer = serializer;
    }

    void markAsUpdatedExternally() {
        updatedExternally = true;
    }

    boolean isUpdatedExternally() {
        return updatedExternally;
    }
}
