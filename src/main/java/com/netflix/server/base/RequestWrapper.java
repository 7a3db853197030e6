package com.netflix.server.base;

import com.netflix.server.context.RequestInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * Reads the body of a request into memory when it is wrapped, so that the body can be read again
 * (by the application, then by the diagnostic callbacks). Each call of getInputStream or getReader
 * starts from the beginning of the body.
 */
public class RequestWrapper extends HttpServletRequestWrapper {

    private final byte[] content;
    private final long contentBufferingTimeNanos;

    public RequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        long start = System.nanoTime();
        InputStream in = request.getInputStream();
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
        return new BufferedReader(new InputStreamReader(getInputStream(), null == encoding ? "ISO-8859-1" : encoding));
    }

    @Override
    public int getContentLength() {
        return content.length;
    }
}
