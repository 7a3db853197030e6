package com.netflix.eventbus.spi;

/**
 * The language a {@link SerializableEventFilter} is written in.
 */
public enum FilterLanguage {
    /**
     * The infix language of {@link com.netflix.eventbus.filter.EventFilterCompiler#compileInfixNotation(String)}.
     */
    Infix,
    /**
     * A filter written in java, which has no textual form.
     */
    UserDefined
}
