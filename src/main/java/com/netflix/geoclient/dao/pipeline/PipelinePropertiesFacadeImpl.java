/*
 * Default PipelinePropertiesFacade that reads timeouts, the spec and the enable flag from dynamic
 * properties, reads latency settings and randomness from LatencyAwareDatagramSocket, and records
 * counters and timers through dynamic monitors whose names are lower-case parts joined by colons.
 */
package com.netflix.geoclient.dao.pipeline;

import com.netflix.config.FastProperty;
import com.netflix.geoclient.dao.GeoClientDaoUdpImpl;
import com.netflix.geoclient.dao.LatencyAwareDatagramSocket;
import com.netflix.servo.monitor.DynamicCounter;
import com.netflix.servo.monitor.DynamicTimer;
import com.netflix.servo.monitor.Stopwatch;

class PipelinePropertiesFacadeImpl implements PipelinePropertiesFacade {

    private static final FastProperty.StringProperty PIPELINE_SPEC = new FastProperty.StringProperty(
            "netflix.geoclient.pipeline.spec", "");

    private static final FastProperty.BooleanProperty PIPELINE_ENABLED = new FastProperty.BooleanProperty(
            "netflix.geoclient.pipeline.enabled", false);

    private static final FastProperty.IntProperty CONNECT_TIMEOUT = new FastProperty.IntProperty(
            "netflix.geoclient.pipeline.connect_timeout", 1000);

    /**
     * The read timeout also serves as the executor's queue poll timeout, the base for simulated
     * delays and the deadline of each ReadTimeoutTask.
     */
    private static final FastProperty.IntProperty READ_TIMEOUT = new FastProperty.IntProperty(
            "netflix.geoclient.pipeline.read_timeout", 1000);

    private static final String SEPARATOR = ":";
    private static final String COUNTER_BASE = "geoclient:pipeline";
    private static final String TRACER_BASE = "geoclient:pipeline";

    @Override
    public boolean pipelineIsEnabled() {
        return PIPELINE_ENABLED.get();
    }

    @Override
    public void incrementCounter(ClientTypes clientType, CounterTypes counterType) {
        String name = makeCounterName(clientType, counterType);
        DynamicCounter.increment(name);
    }

    @Override
    public void incrementCounter(ClientTypes clientType, CounterTypes counterType, Throwable exception) {
        String name = makeCounterName(clientType, counterType);
        // The cause's class name is used when there is one, else the exception's own; e.g.
        // EXCEPTION with a SocketTimeoutException cause gives geoclient:pipeline, then the
        // lower-case type, then exception:java.net.SocketTimeoutException.
        String causeExceptionName = (exception.getCause() != null)
                ? exception.getCause().getClass().getName() : exception.getClass().getName();
        name = name + SEPARATOR + causeExceptionName;
        DynamicCounter.increment(name);
    }

    @Override
    public String getPipelineSpec() {
        return PIPELINE_SPEC.get();
    }

    @Override
    public int getEdgescapeServerPort() {
        return GeoClientDaoUdpImpl.EDGESCAPE_SERVER_PORT.get();
    }

    @Override
    public int getConnectTimeoutMs() {
        return CONNECT_TIMEOUT.get();
    }

    @Override
    public int getQueueReadTimeoutMs() {
        // The queue wait reuses the read timeout, so changing read_timeout changes both.
        return getReadTimeoutMs();
    }

    @Override
    public int getReadTimeoutMs() {
        return READ_TIMEOUT.get();
    }

    @Override
    public Stopwatch startNewTracer(ClientTypes clientType) {
        // One timer per client type, named geoclient:pipeline followed by the lower-case type
        // name.
        return DynamicTimer.start(TRACER_BASE + SEPARATOR + clientType.name().toLowerCase());
    }

    @Override
    public boolean latencyEnabled() {
        return LatencyAwareDatagramSocket.latencyEnabled.get();
    }

    @Override
    public int getLatencyReadExceptionPercent() {
        return LatencyAwareDatagramSocket.readExceptionPercent.get();
    }

    @Override
    public int getLatencyReadDelayPercent() {
        return LatencyAwareDatagramSocket.readDelayPercent.get();
    }

    @Override
    public int getLatencyRandomPercent() {
        // nextInt(101) returns 0 to 100 inclusive, unlike the 0 to 99 draw used for simulated read
        // exceptions.
        return LatencyAwareDatagramSocket.random.nextInt(101);
    }

    private String makeCounterName(ClientTypes clientType, CounterTypes counterType) {
        return COUNTER_BASE + SEPARATOR + clientType.name().toLowerCase()
                + SEPARATOR + counterType.name().toLowerCase();
    }
}
