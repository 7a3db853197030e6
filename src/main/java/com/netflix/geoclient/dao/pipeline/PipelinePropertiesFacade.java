/*
 * Every setting, counter and tracer the pipeline uses, behind one interface so PipelineProperties
 * can swap the source.
 */
package com.netflix.geoclient.dao.pipeline;

import com.netflix.servo.monitor.Stopwatch;

public interface PipelinePropertiesFacade {

    boolean pipelineIsEnabled();

    int getEdgescapeServerPort();

    int getConnectTimeoutMs();

    int getReadTimeoutMs();

    int getQueueReadTimeoutMs();

    String getPipelineSpec();

    void incrementCounter(ClientTypes clientType, CounterTypes counterType);

    void incrementCounter(ClientTypes clientType, CounterTypes counterType, Throwable exception);

    Stopwatch startNewTracer(ClientTypes clientType);

    boolean latencyEnabled();

    int getLatencyReadExceptionPercent();

    int getLatencyReadDelayPercent();

    /**
     * Returns a fresh random draw, not a stored setting.
     */
    int getLatencyRandomPercent();
}
