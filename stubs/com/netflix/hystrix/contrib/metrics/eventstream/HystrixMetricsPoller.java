/*
 * Stand-in for the outside circuit-breaker library's metrics poller: while started, every delay
 * milliseconds hands the listener one JSON object per command key (name, group, rolling counts,
 * error percentage, circuit state).
 */
package com.netflix.hystrix.contrib.metrics.eventstream;

import com.netflix.hystrix.HystrixCircuitBreaker;
import com.netflix.hystrix.HystrixCommandMetrics;
import com.netflix.hystrix.HystrixEventType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Emits only one JSON object per command, with fewer fields, whereas the library's poller also
 * reports thread pool metrics, latency percentiles and the command's property values.
 */
public class HystrixMetricsPoller {

    public interface MetricsAsJsonPollerListener {
        void handleJsonMetric(String json);
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final MetricsAsJsonPollerListener listener;
    private final int delay;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HystrixMetricPoller");
            t.setDaemon(true);
            return t;
        }
    });
    private ScheduledFuture<?> running;

    public HystrixMetricsPoller(MetricsAsJsonPollerListener listener, int delay) {
        this.listener = listener;
        this.delay = delay;
    }

    public synchronized void start() {
        if (running == null) {
            running = executor.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    poll();
                }
            }, 0, delay, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void pause() {
        if (running != null) {
            running.cancel(false);
            running = null;
        }
    }

    void poll() {
        for (HystrixCommandMetrics metrics : HystrixCommandMetrics.getInstances()) {
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("type", "HystrixCommand");
            json.put("name", metrics.getCommandKey().name());
            json.put("group", metrics.getCommandGroup().name());
            json.put("currentTime", System.currentTimeMillis());
            HystrixCircuitBreaker breaker = HystrixCircuitBreaker.Factory.getInstance(metrics.getCommandKey());
            json.put("isCircuitBreakerOpen", breaker != null && breaker.isOpen());
            HystrixCommandMetrics.HealthCounts health = metrics.getHealthCounts();
            json.put("errorPercentage", health.getErrorPercentage());
            json.put("errorCount", health.getErrorCount());
            json.put("requestCount", health.getTotalRequests());
            for (HystrixEventType type : HystrixEventType.values()) {
                json.put("rollingCount" + type.name(), metrics.getRollingCount(type));
            }
            try {
                listener.handleJsonMetric(MAPPER.writeValueAsString(json));
            } catch (Exception e) {
                // a failing listener or value skips this command until the next poll
            }
        }
    }
}
