/*
 * Checks the infix filter language compiled by EventFilterCompiler. Each expression is compiled
 * and applied to a map event, with nested paths resolved through getters and returned maps.
 * serialize gives a normalized form that compiles back to an equal filter. A second test lists
 * malformed expressions that must each fail with an InvalidFilterException carrying a message.
 */
package com.netflix.eventbus.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netflix.eventbus.filter.lang.InvalidFilterException;
import com.netflix.eventbus.spi.EventFilter;
import com.netflix.eventbus.spi.SerializableEventFilter;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class EventFilterCompilerTest {

    /**
     * Paths reach this object through its getters: request.path calls getPath, and
     * request.headers.X-Country reads the returned map.
     */
    public static class Request {
        public String getPath() {
            return "/api/titles";
        }

        public Map<String, Object> getHeaders() {
            Map<String, Object> headers = new HashMap<String, Object>();
            headers.put("X-Country", "US");
            return headers;
        }
    }

    /**
     * Compiles anew on every call, so each assertion checks parsing and evaluation together.
     */
    private static boolean eval(String expr, Object event) throws InvalidFilterException {
        return EventFilterCompiler.compileInfixNotation(expr).apply(event);
    }

    @Test
    public void languageRules() throws Exception {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("status", "OK");
        event.put("code", 503);
        event.put("latency", "12.5");
        event.put("request", new Request());

        assertTrue(eval("status = 'OK'", event));
        assertTrue(eval("code >= 500 and code < 600", event));
        assertFalse(eval("code > 503", event));
        // The string "12.5" is compared with 12 as a number.
        assertTrue(eval("latency > 12", event));                        // numeric strings compare as numbers
        assertTrue(eval("not status = \"FAIL\" and (code = 1 or code in (502, 503))", event));
        // Parsed as status = 'OK' or (code = 1 and code = 2), true from its first part; the
        // parentheses on the next line make it false since code is 503.
        assertTrue(eval("status = 'OK' or code = 1 and code = 2", event)); // and binds tighter than or
        assertFalse(eval("(status = 'OK' or code = 1) and code = 2", event));
        assertTrue(eval("request.path matches '/api/.*'", event));
        assertTrue(eval("request.headers.X-Country = 'US'", event));
        // An absent key equals null and fails exists, while != against it holds and > against it
        // is false.
        assertTrue(eval("missing = null and not missing exists and status exists", event));
        assertTrue(eval("missing != 'x'", event));
        assertFalse(eval("missing > 1", event));
        assertTrue(eval("TRUE", event));

        // Keywords match in any case and spacing is free; serialize lowercases keywords and puts
        // single spaces around operators and after commas.
        SerializableEventFilter filter = (SerializableEventFilter) EventFilterCompiler.compileInfixNotation("a='x'AND b IN(1,'y')");
        assertEquals("a = 'x' and b in (1, 'y')", filter.serialize());
        EventFilter same = EventFilterCompiler.compileInfixNotation(filter.serialize());
        // The filter compiled from the serialized text equals the original.
        assertEquals(filter, same);
    }

    @Test
    public void invalidExpressionsAreRefused() {
        // Covers empty and blank input, missing operands, unclosed quotes and parentheses, a bad
        // regex, an empty in list, null in an ordered comparison, unknown operators, and a keyword
        // used as a field.
        String[] invalid = {"", "   ", "a =", "a = 'x", "a ! 1", "(a = 1", "a = 1 b = 2", "a >", "a matches '['",
                            "a in ()", "= 1", "a > null", "a ~ 1", "and = 1"};
        for (String expression : invalid) {
            try {
                EventFilterCompiler.compileInfixNotation(expression);
                fail("Compiled: " + expression);
            } catch (InvalidFilterException expected) {
                assertTrue(expected.getMessage() != null);
            }
        }
    }
}
