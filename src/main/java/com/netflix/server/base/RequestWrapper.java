/*
 * Buffers the request body in the constructor and serves every body read from that copy, with each
 * stream starting at byte 0. getContentLength reports the buffered length. getParameter,
 * getParameterValues and getParameterNames all go through getParameterMap, which builds and caches
 * a merged map once. The buffering time measured in the constructor is handed to a RequestInfo on
 * request.
 */
package com.netflix.server.base;

import com.netflix.server.context.RequestInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * Reads the body of a request into memory when it is wrapped, so that the body can be read again
 * (by the application, then by the diagnostic callbacks). Each call of getInputStream or getReader
 * starts from the beginning of the body. As the container no longer sees the body, the parameters
 * of a form body are read from the copy.
 */
public class RequestWrapper extends HttpServletRequestWrapper {

    /**
     * The whole body; empty when the container returns no stream.
     */
    private final byte[] content;
    private final long contentBufferingTimeNanos;
    /**
     * Built on the first getParameterMap call and reused afterwards; only that synchronized method
     * writes it.
     */
    private Map<String, String[]> parameters;

    public RequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // The clock runs only around the read, so the time covers draining the body.
        long start = System.nanoTime();
        InputStream in = request.getInputStream();
        // Reading here consumes the container's stream, so from this point every body read has to
        // go through this copy.
        content = null == in ? new byte[0] : IOUtils.toByteArray(in);
        contentBufferingTimeNanos = System.nanoTime() - start;
    }

    /**
     * Records in the request info how long reading the body took.
     */
    public void updateContentBufferingTime(RequestInfo info) {
        info.requestContentBufferDone(contentBufferingTimeNanos);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // A new stream for each call lets every reader start at byte 0 without affecting another
        // reader.
        final ByteArrayInputStream bytes = new ByteArrayInputStream(content);
        return new ServletInputStream() {
            @Override
            public int read() throws IOException {
                return bytes.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return bytes.read(b, off, len);
            }

            @Override
            public int available() throws IOException {
                return bytes.available();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        String encoding = getCharacterEncoding();
        // ISO-8859-1 is the servlet default when the request names no charset.
        return new BufferedReader(new InputStreamReader(getInputStream(), null == encoding ? "ISO-8859-1" : encoding));
    }

    @Override
    public synchronized Map getParameterMap() {
        if (null == parameters) {
            Map<String, String[]> merged = new LinkedHashMap<String, String[]>();
            // The container's parameters are copied first, so values parsed from the body are
            // appended after any values it already has for the same name.
            for (Object entry : super.getParameterMap().entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
                merged.put((String) e.getKey(), (String[]) e.getValue());
            }
            String contentType = getContentType();
            // A lower-cased prefix match, so a suffix such as "; charset=UTF-8" still matches.
            if (null != contentType && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                String encoding = null == getCharacterEncoding() ? "ISO-8859-1" : getCharacterEncoding();
                try {
                    // For example, the body a=1&b=&c&a=2 yields a=[1, 2], b=[""], c=[""]; empty
                    // pieces from "&&" are skipped.
                    for (String pair : new String(content, encoding).split("&")) {
                        if (pair.isEmpty()) {
                            continue;
                        }
                        int eq = pair.indexOf('=');
                        String name;
                        String value;
                        try {
                            name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), encoding);
                            value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), encoding);
                        } catch (IllegalArgumentException e) {
                            // a pair that cannot be decoded is skipped
                            continue;
                        }
                        String[] existing = merged.get(name);
                        // The values of a repeated name are kept in order by growing the array by
                        // one slot.
                        String[] values = null == existing ? new String[1] : Arrays.copyOf(existing, existing.length + 1);
                        values[values.length - 1] = value;
                        merged.put(name, values);
                    }
                } catch (UnsupportedEncodingException e) {
                    // the parameters of the query string only
                }
            }
            // Unmodifiable, so callers cannot change the cached map.
            parameters = Collections.unmodifiableMap(merged);
        }
        return parameters;
    }

    @Override
    public String getParameter(String name) {
        String[] values = getParameterValues(name);
        // The first value, or null when the name is absent or has no values.
        return null == values || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        return (String[]) getParameterMap().get(name);
    }

    @Override
    public Enumeration getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }

    @Override
    public int getContentLength() {
        // The length of the buffered body, which can differ from what the Content-Length header
        // claimed.
        return content.length;
    }
}
