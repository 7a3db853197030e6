package com.netflix.eventbus.filter;

import com.netflix.eventbus.filter.lang.InvalidFilterException;
import com.netflix.eventbus.filter.lang.infix.InfixFilterParser;
import com.netflix.eventbus.filter.lang.infix.antlr.EventFilterParsingException;
import com.netflix.eventbus.spi.EventFilter;

/**
 * Compiles filter expressions into {@link EventFilter}s.
 */
public class EventFilterCompiler {

    /**
     * Compiles an expression of the infix filter language, for example
     * {@code (status = 'OK' or code >= 500) and not user.name in ('a', "b") and path matches '/api/.*'}.
     * <ul>
     * <li>A path ({@code user.name}) names a map key or a bean property of the event, one dot per
     * level.</li>
     * <li>Comparisons: {@code = != > >= < <=}, {@code in (v, ...)}, {@code matches 'regex'} and
     * {@code exists}; values are quoted strings, numbers, {@code true}, {@code false} or
     * {@code null}. Numbers compare as numbers, anything else by its string form.</li>
     * <li>{@code and}, {@code or}, {@code not} and parentheses combine them; the words {@code true}
     * and {@code false} alone pass every event or none.</li>
     * </ul>
     *
     * @throws InvalidFilterException if the expression is empty or not valid.
     */
    public static EventFilter compileInfixNotation(String infixExpression) throws InvalidFilterException {
        if (null == infixExpression || infixExpression.trim().isEmpty()) {
            throw new InvalidFilterException("Empty filter expression.");
        }
        try {
            return new InfixEventFilter(new InfixFilterParser(infixExpression).parse());
        } catch (EventFilterParsingException e) {
            throw new InvalidFilterException(e.getMessage(), e);
        }
    }
}
