/*
 * Per-request state for one client call: the address looked up, an optional tracer, the start time
 * and a success flag. PipelineClientBase sets the flag when a reply arrives and reads it, along
 * with getElapsed, to record host stats on completion.
 */
package com.netflix.geoclient.dao.pipeline;

import com.netflix.servo.monitor.Stopwatch;

import java.util.concurrent.atomic.AtomicBoolean;

class RequestData {

    private final String ipAddress;
    private final Stopwatch tracer;
    private final long startMs = System.currentTimeMillis();
    private final AtomicBoolean successFlag = new AtomicBoolean(false);

    RequestData(String ipAddress, Stopwatch tracer) {
        this.ipAddress = ipAddress;
        this.tracer = tracer;
    }

    String getIpAddress() {
        return ipAddress;
    }

    Stopwatch getTracer() {
        return tracer;
    }

    long getElapsed() {
        return System.currentTimeMillis() - startMs;
    }

    void setSuccess() {
        successFlag.set(true);
    }

    boolean wasSuccessful() {
        return successFlag.get();
    }
}
