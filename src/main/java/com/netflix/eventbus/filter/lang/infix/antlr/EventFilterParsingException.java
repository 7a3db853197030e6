package com.netflix.eventbus.filter.lang.infix.antlr;

/**
 * A syntax error in an infix filter expression, at a character position.
 */
public class EventFilterParsingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EventFilterParsingException(String message) {
        super(message);
    }

    public EventFilterParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
