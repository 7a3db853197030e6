/*
 * Checked failure used when a sub-context cannot be serialized or deserialized, or when its
 * serializer class cannot be instantiated.
 */
package com.netflix.server.context;

/**
 * A sub-context could not be serialized or read back.
 */
public class ContextSerializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ContextSerializationException(String message) {
        super(message);
    }

    public ContextSerializationException(Throwable cause) {
        super(cause);
    }

    public ContextSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
