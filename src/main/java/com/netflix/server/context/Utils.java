package com.netflix.server.context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * The "key=value&key=value" form, URL-encoded in UTF-8, in which the request context and the
 * request's extra info travel in headers.
 */
final class Utils {

    private static final String UTF8 = "UTF-8";

    private Utils() {
    }

    /** Appends key=value, after an '&' if sb isn't empty; a null value appends nothing. */
    static void encodeValue(StringBuilder sb, String key, Object value) {
        if (value == null) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append(encode(key)).append('=').append(encode(String.valueOf(value)));
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
