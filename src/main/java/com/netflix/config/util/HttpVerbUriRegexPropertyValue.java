package com.netflix.config.util;

/**
 * A property value naming an HTTP verb (or any verb) and a URI pattern.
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
