/*
 * Servlet filter that handles each request before passing it down the chain. A POST or PUT request
 * is marked in the RequestSampler flag. Any other HTTP method is sampled at the percentage set by
 * a fast property, and the captured request details are logged as an event. Failures while
 * flagging or sampling are logged and counted, but never keep the request from reaching the chain.
 * The flag is reset both before and after the chain runs.
 */
package com.netflix.server.base.sampling;

import com.netflix.config.FastProperty;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.RequestSampleAnnotatable;
import com.netflix.niws.RequestSampler;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Captures request details of sampled requests using the APIs in
 * {@link com.netflix.niws.RequestSampler RequestSampler}, and then logs them
 * as an event using {@link com.netflix.logging.LogManager LogManager}.
 * POST and PUT requests are not sampled; they are flagged instead.
 */
public class RequestSamplingFilter implements Filter {

    private static final ILog LOG = LogManager.getLogger(RequestSamplingFilter.class);
    private static final String COUNTER_NAME = "REQUEST_SAMPLING_FILTER_ERROR";

    /**
     * Defaults to 0.0, which turns sampling off. The value is read again on every request.
     */
    private static final FastProperty.FloatProperty REQUEST_SAMPLING_PERCENT_FAST_PROPERTY =
        new FastProperty.FloatProperty("platform.request.sampling.percent", 0.0f);

    public void destroy() {
    }

    public void doFilter(final ServletRequest request, final ServletResponse response,
        final FilterChain chain) throws IOException, ServletException {
        try {
            RequestSampler.isPostOrPutRequestFlag().set(Boolean.FALSE);
            if (request instanceof HttpServletRequest) {
                final HttpServletRequest httpRequest = (HttpServletRequest) request;
                final String method = httpRequest.getMethod();
                if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
                    RequestSampler.isPostOrPutRequestFlag().set(Boolean.TRUE);
                } else {
                    final float samplingPercent = REQUEST_SAMPLING_PERCENT_FAST_PROPERTY.get();
                    // With sampling at zero, the check skips the RequestSampler call entirely.
                    if (samplingPercent > 0.0f && RequestSampler.shouldSample(samplingPercent)) {
                        final RequestSampleAnnotatable.Builder builder =
                            RequestSampler.captureRequestDetails(httpRequest);
                        LogManager.logEvent(builder.build());
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable keeps sampling errors away from the request. The chain call below
            // sits outside this try, so exceptions from the chain still propagate.
            LOG.warn("Error while sampling for performance replay", t);
            Counter.increment(COUNTER_NAME);
        }
        try {
            chain.doFilter(request, response);
        } finally {
            // Runs even when the chain throws, so the flag is back to FALSE afterwards.
            RequestSampler.isPostOrPutRequestFlag().set(Boolean.FALSE);
        }
    }

    @Override
    public void init(FilterConfig conf) throws ServletException {
    }

}
