/*
 * Posts event messages as HTTP POST bodies to a chronos event endpoint through a RestClient
 * registered under a fixed client name, either at once on the caller's thread or queued on one
 * daemon worker thread. The constructor fixes the target URI once: a relative path inside the
 * cloud datacenter, otherwise an absolute URL built from the region and environment. Two counters
 * track attempts and failures; callers and the worker both update them, and the constructor
 * registers the instance so its two monitored getters are exposed. Instances come either from
 * injection or from getInstance, which throws unless the lifecycle is in library mode.
 */
package com.netflix.chronos;

import com.google.common.base.Preconditions;
import com.netflix.config.NetflixConfiguration;
import com.netflix.lifecycle.LifecycleMode;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;
import com.netflix.monitoring.MonitorRegistry;
import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.NIWSClientException;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.RestClientFactory;
import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;

import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.io.IOUtils;

/**
 * Singleton client to post chronos events.
 * <p/>
 * Inside the cloud datacenter a relative event URI is used; elsewhere the URI is
 * built from the configured region and environment.
 */
@Singleton
public class ChronosClient {
    private static final ILog logger = LogManager.getLogger(ChronosClient.class);
    /**
     * Joined with the method name to form the tracer name, e.g. Platform:ChronosClient:postEvent.
     */
    private static final String TRACER_PREFIX = "Platform:ChronosClient:";
    /**
     * Key under which the factory reads this client's properties when registering it.
     */
    private static final String CHRONOS_CLIENT_NAME = "platform_chronos_client";

    private final RestClient restClient;
    private final URI chronosUri;
    /**
     * Only one worker thread, so submitted events are posted one at a time in submission order.
     */
    private final ExecutorService executor;

    /**
     * Incremented in postEvent's finally block, so it counts every attempt, successful or not,
     * including those run from submitEvent.
     */
    private AtomicLong chronosSendCount = new AtomicLong(0);

    @Monitor(name = "chronosSendCount", type = DataSourceType.COUNTER)
    public long getChronosSendCount() {
        return chronosSendCount.get();
    }

    /**
     * Incremented only when postEvent's try block throws, which includes a non-OK response status.
     */
    private AtomicLong chronosSendFailureCount = new AtomicLong(0);

    @Monitor(name = "chronosSendFailureCount", type = DataSourceType.COUNTER)
    public long getChronosSendFailureCount() {
        return chronosSendFailureCount.get();
    }

    /**
     * Daemon threads do not keep the JVM alive, so events still queued or in flight at exit are
     * not posted.
     */
    private static class ChronosFeedThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ChronosClientThread");
            t.setDaemon(true);
            return t;
        }
    }

    /**
     * Adapts postEvent for the executor: any Throwable is logged and turned into FALSE, so the
     * returned Future yields TRUE or FALSE instead of failing.
     */
    private class PostEventTask implements Callable<Boolean> {
        private final String eventMsg;

        public PostEventTask(String eventMsg) {
            this.eventMsg = eventMsg;
        }

        @Override
        public Boolean call() {
            try {
                postEvent(eventMsg);
                return Boolean.TRUE;
            } catch (Throwable t) {
                logger.error(String.format("caught throwable while executing PostEventTask for eventMsg: %s", eventMsg), t);
            }

            return Boolean.FALSE;
        }
    }

    @Inject
    public ChronosClient() {
        try {
            restClient = RestClientFactory.registerRestClientUsingProperties(CHRONOS_CLIENT_NAME);
        } catch (NIWSClientException e) {
            // Registration failure aborts construction with an unchecked exception, so no client
            // exists without a RestClient.
            throw new RuntimeException(String.format("failed to register rest client: %s", CHRONOS_CLIENT_NAME));
        }

        Preconditions.checkState(restClient != null, "get null RestClient from factory");

        if (NetflixConfiguration.getDatacenterEnum() == NetflixConfiguration.DatacenterEnum.cloud) {
            String uriStr = "/api/v1/event";
            logger.infof("chronos event feed url: %s", uriStr);
            this.chronosUri = UriBuilder.fromUri(uriStr).build();
        } else {
            // best effort to discover region for chronos
            String region = NetflixConfiguration.getRegion();

            // With no region configured the URI falls back to the US_EAST_1 key rather than
            // failing construction.
            if (region == null) {
                logger.warnf("region is not set. default it to us-east");
                region = NetflixConfiguration.RegionEnum.US_EAST_1.key();
            }

            // The host name carries the region, then the environment, as the labels after chronos.
            String uriStr = String.format(
                    "http://chronos.%s.%s.internal.example/api/v1/event", region, NetflixConfiguration.getEnvironment());

            logger.infof("chronos event feed url: %s", uriStr);
            this.chronosUri = UriBuilder.fromUri(uriStr).build();
        }

        this.executor = Executors.newSingleThreadExecutor(new ChronosFeedThreadFactory());

        // Registration lets the monitoring library read getChronosSendCount and
        // getChronosSendFailureCount.
        MonitorRegistry.getInstance().registerObject(this);
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * makes that creation happen once across threads.
     */
    private static class SingletonHolder {
        private static final ChronosClient INSTANCE = new ChronosClient();
    }

    public static ChronosClient getInstance() {
        // The check runs before SingletonHolder is touched, so in injection mode no instance is
        // created and an IllegalStateException is thrown.
        Preconditions.checkState(LifecycleMode.get() == LifecycleMode.NFLIBRARY,
                "Do not call getInstance() when in Dependency Injection mode");
        return SingletonHolder.INSTANCE;
    }

    /**
     * Post the event to chronos immediately.
     *
     * @param eventMsg
     *         event message
     */
    public void postEvent(String eventMsg) {
        Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "postEvent");
        logger.infof("posting chronos event: %s", eventMsg);

        IClientResponse response = null;

        try {
            response = restClient.execute(RestClient.Verb.POST, chronosUri,
                    null, null, null, eventMsg, null);

            // The whole body is read before the status check so the payload can be logged on
            // success and on failure.
            String resultStr = IOUtils.toString(response.getRawEntity());

            // Only status 200 counts as success; a 201 or 204 reply is treated as a failure.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                logger.errorf("failed to post chronos event with response payload: %s", resultStr);
                throw new RuntimeException(String.format("failed to post chronos event with response payload: %s", resultStr));
            } else {
                logger.infof("successfully posted chronos event with response payload: %s", resultStr);
            }
        } catch (Exception e) {
            // The RuntimeException from the status check is caught here too, so every failure
            // increments this counter once and reaches the caller wrapped with this message.
            chronosSendFailureCount.incrementAndGet();
            throw new RuntimeException("failed to extract the response content", e);
        } finally {
            // Runs for success and failure alike: after one good and one failed post, the send
            // count is 2 and the failure count is 1.
            chronosSendCount.incrementAndGet();
            // Response stays null when execute itself threw, so there is nothing to release.
            if (response != null) {
                response.releaseResources();
            }
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Submit a task to post the event to chronos.   The task is executed asynchronously
     * on a single thread.
     * @param eventMsg event message
     * @return a {@link java.util.concurrent.Future} representing pending completion of the
     *         post to chronos
     */
    public Future<Boolean> submitEvent(String eventMsg) {
        // Returns at once; a failed post shows up as FALSE from Future.get rather than as an
        // exception.
        PostEventTask task = new PostEventTask(eventMsg);
        return executor.submit(task);
    }
}
