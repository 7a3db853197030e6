package com.netflix.config.util;

/**
 * A property value naming an HTTP verb and a URI pattern, written "VERB regex" (e.g.
 * "GET /movies/.*"); a value without a verb matches any verb.
 */
public class HttpVerbUriRegexPropertyValue {

    public enum Verb {
        GET, PUT, POST, DELETE, OPTIONS, HEAD, ANY_VERB;

        /** The verb of that name in any case, or null. */
        public static Verb get(String verb) {
            for (Verb v : values()) {
                if (v.name().equalsIgnoreCase(verb)) {
                    return v;
                }
            }
            return null;
        }
    }

    private final Verb verb;
    private final String uriRegex;

    public HttpVerbUriRegexPropertyValue(Verb verb, String uriRegex) {
        this.verb = verb;
        this.uriRegex = uriRegex;
    }

    /**
     * Reads a value "VERB regex", or "regex" alone for any verb.
     */
    public static HttpVerbUriRegexPropertyValue getVerbUriRegex(String value) {
        String trimmed = value.trim();
        int space = trimmed.indexOf(' ');
        Verb verb = (space > 0) ? Verb.get(trimmed.substring(0, space)) : null;
        if (verb == null) {
            return new HttpVerbUriRegexPropertyValue(Verb.ANY_VERB, trimmed);
        }
        return new HttpVerbUriRegexPropertyValue(verb, trimmed.substring(space + 1).trim());
    }

    public Verb getVerb() {
        return verb;
    }

    public String getUriRegex() {
        return uriRegex;
    }

    @Override
    public String toString() {
        return verb + " " + uriRegex;
    }
}
