package com.netflix.niws;

import java.util.Enumeration;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

/**
 * Samples incoming requests for replay: decides by percentage which to sample, captures a
 * request's details, and flags on the request's thread whether it is a POST or PUT (those are
 * not sampled).
 */
public class RequestSampler {

    private static final ThreadLocal<Boolean> postOrPutRequest = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    private static final Random random = new Random();

    public static ThreadLocal<Boolean> isPostOrPutRequestFlag() {
        return postOrPutRequest;
    }

    /**
     * True for about the given percentage (0 to 100) of calls.
     */
    public static boolean shouldSample(float samplingPercent) {
        return random.nextFloat() * 100.0f < samplingPercent;
    }

    public static RequestSampleAnnotatable.Builder captureRequestDetails(HttpServletRequest request) {
        StringBuilder headers = new StringBuilder();
        for (Enumeration<?> names = request.getHeaderNames(); names != null && names.hasMoreElements();) {
            String name = (String) names.nextElement();
            for (Enumeration<?> values = request.getHeaders(name); values.hasMoreElements();) {
                if (headers.length() > 0) {
                    headers.append('\n');
                }
                headers.append(name).append(": ").append(values.nextElement());
            }
        }
        return new RequestSampleAnnotatable.Builder()
                .method(request.getMethod())
                .path(request.getRequestURI())
                .queryString(request.getQueryString())
                .headers(headers.toString());
    }
}
