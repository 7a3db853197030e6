package com.netflix.eventbus.spi;

/**
 * A filter that can be written back to the text it was compiled from.
 */
public interface SerializableEventFilter extends EventFilter {

    FilterLanguage getFilterLanguage();

    String serialize();
}
