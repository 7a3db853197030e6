package com.netflix.eventbus.filter.lang.infix.antlr;

/**
 * A token of an infix filter expression where another was expected.
 */
public class UnexpectedTokenException extends EventFilterParsingException {

    private static final long serialVersionUID = 1L;

    public UnexpectedTokenException(String found, String expected, int position) {
        super("Unexpected token '" + found + "' at position " + position + ", expected " + expected + ".");
    }
}
