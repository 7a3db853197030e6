package com.netflix.tracing.spi;

/**
 * A distributed tracing annotation. This is a single unit of data in a complete trace of an API.
 *
 * The semantics of this class are deliberately kept to loose, as it is dependent upon the consumer to support any or
 * all semantics of annotations.
 *
 *
 * @param <T> The type of the data that is associated with this annotation.
 */
public interface Annotation<T> {

    /**
     * Marker annotations report Text. Their error subclasses report Error.
     */
    public static enum Type {
        Error,
        Text,
        Binary
    }

    Type getType();

    T getData();

    /**
     * Time of occurrence of the event in epoch millis.
     *
     * @return Time of occurrence of the event in epoch millis.
     */
    long getTimeOfOccurrence();
}
