/*
 * Builds chart requests, sends them to a remote plotting service through a REST client and returns
 * the rendered image as bytes. Each public chart method first turns its input into a payload:
 * plain comma and newline text for raw rows, or JSON from the mapper for line and time-series
 * data. It then hands the payload to doRequest, which posts it, times and counts the call under a
 * request-type tag, and turns non-OK replies and client errors into RuntimeException. The shared
 * restClient is set by initialize and cleared by shutdown, so chart calls must run after
 * initialize and before shutdown.
 */
package com.netflix.gaas;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.DynamicStringProperty;
import com.netflix.gaas.common.ErrorResponse;
import com.netflix.gaas.request.DefaultObjectMapper;
import com.netflix.gaas.request.LineChartRequest;
import com.netflix.gaas.request.TimeSeriesRequest;
import com.netflix.gaas.request.XYChartData;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.lifecycle.NFProperties;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.NFMultivaluedMap;
import com.netflix.niws.client.NIWSClientException;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.RestClientFactory;
import com.netflix.servo.monitor.DynamicCounter;
import com.netflix.servo.monitor.DynamicTimer;
import com.netflix.servo.monitor.Stopwatch;
import com.netflix.servo.tag.SortedTagList;
import com.netflix.servo.tag.TagList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.io.IOUtils;

@FineGrainedLazySingleton
@NFProperties(PlotClient.LIB_NAME)
public class PlotClient {
    private static final ILog logger = LogManager.getLogger(PlotClient.class);

    /**
     * Used both as the properties namespace and as the name the REST client is registered and
     * looked up under in initialize.
     */
    public static final String LIB_NAME = "gaasclient";

    private static final DynamicPropertyFactory PROP_FACTORY = DynamicPropertyFactory.getInstance();

    /**
     * Each call reads these through get(), so a changed property value is used by the next
     * request.
     */
    private static final DynamicStringProperty SIMPLE_CHART_URI = PROP_FACTORY.getStringProperty("netflix.gaas.simple.chart.uri", "/REST/v1/plot/simple");
    private static final DynamicStringProperty LINE_CHART_URI = PROP_FACTORY.getStringProperty("netflix.gaas.line.chart.uri", "/REST/v1/plot/line");
    private static final DynamicStringProperty TIMESERIES_CHART_URI = PROP_FACTORY.getStringProperty("netflix.gaas.timeseries.chart.uri", "/REST/v1/plot/timeseries");

    public static final String REQUEST_TYPE_TAG = "requestType";

    /**
     * Base metric name; doRequest appends ".failed" or ".success" to it for outcome counters.
     */
    public static final String GAAS_PLOT_REQUEST_MONITOR_NAME = "gaas.plot.request";

    /**
     * Null until initialize runs and again after shutdown; volatile so a client set during
     * lifecycle setup is seen by request threads.
     */
    private volatile RestClient restClient = null;

    /**
     * Serializes line-chart and time-series data to JSON strings for the request body.
     */
    private final DefaultObjectMapper mapper = new DefaultObjectMapper();

    @Inject
    public PlotClient() {
    }

    /**
     * Get a chart image given data array
     *
     * @param data a list of list of doubles. Each list in data array will be expand to a row in
     *             graph figure
     * @return image bytes; a RuntimeException is thrown on any error
     */
    public byte[] getSimpleChart(List<List<Double>> data) {
        String uri = SIMPLE_CHART_URI.get();

        // Convert data to string
        Object payload = toString(data);

        // The body is the joined text built by toString, hence text/plain; no query parameters are
        // sent.
        String reqestType = "simple";
        NFMultivaluedMap<String, String> extraHeaders = new NFMultivaluedMap<String, String>();
        extraHeaders.addFirst("Content-type", "text/plain");
        return doRequest(reqestType, uri, null, payload, extraHeaders);
    }

    /**
     * Posts the payload to uri and buffers the whole response body into a byte array. The timer
     * and the attempt counter start before the call, so failed requests are timed and counted as
     * well. A non-200 status, an IOException and a NIWSClientException each bump a ".failed"
     * counter with a different failureType tag before being rethrown as RuntimeException.
     */
    private byte[] doRequest(String requestType, String uri,
                             NFMultivaluedMap<String, String> uriParams,
                             Object payload, NFMultivaluedMap<String, String> headers) {
        final TagList tagList = SortedTagList.builder().withTag(REQUEST_TYPE_TAG, requestType).build();
        final Stopwatch watch = DynamicTimer.start(GAAS_PLOT_REQUEST_MONITOR_NAME, tagList);
        // Counts every attempt; the ".success" and ".failed" counters split these by outcome.
        DynamicCounter.increment(GAAS_PLOT_REQUEST_MONITOR_NAME, tagList);

        IClientResponse response = null;
        try {
            response = restClient.post(UriBuilder.fromUri(uri).build(), headers, uriParams, payload);
            // Only exactly 200 is success; any other code, including other 2xx codes, goes down
            // the error path.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                DynamicCounter.increment(GAAS_PLOT_REQUEST_MONITOR_NAME + ".failed", SortedTagList.builder().
                        withTag(REQUEST_TYPE_TAG, requestType).
                        withTag("failureType", "requestError").build());
                // The error body is read as an ErrorResponse, and its message and cause become the
                // thrown RuntimeException. This exception is not caught by the handlers below, so
                // it propagates after the finally block.
                ErrorResponse error = response.getEntity(ErrorResponse.class);
                throw new RuntimeException(error.getErrorMsg(), error.getCause());
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // An IOException while copying the stream is caught below and tagged "IOError".
            IOUtils.copy(response.getRawEntity(), output);
            DynamicCounter.increment(GAAS_PLOT_REQUEST_MONITOR_NAME + ".success",
                    SortedTagList.builder().withTag(REQUEST_TYPE_TAG, requestType).build());
            return output.toByteArray();
        } catch (IOException e) {
            DynamicCounter.increment(GAAS_PLOT_REQUEST_MONITOR_NAME + ".failed",
                    SortedTagList.builder().withTag(REQUEST_TYPE_TAG, requestType).withTag("failureType", "IOError").build());
            throw new RuntimeException("Failed to get image: " + e.getMessage(), e);
        } catch (NIWSClientException e) {
            DynamicCounter.increment(GAAS_PLOT_REQUEST_MONITOR_NAME + ".failed",
                    SortedTagList.builder().withTag(REQUEST_TYPE_TAG, requestType).withTag("failureType", "niwsError").build());
            throw new RuntimeException("Failed to talk to the graph service: " + e.getMessage(), e);
        } finally {
            // Runs on every path, so the response is released even when an error was thrown after
            // it arrived.
            if (response != null) {
                response.releaseResources();
            }
            //Attempt to end the timer
            watch.stop();
        }
    }

    /**
     * Get a line chart given line chart data
     *
     * @param request the request of line chart
     * @return image bytes; a RuntimeException is thrown on any error
     */
    public byte[] getLineChart(LineChartRequest request) {
        String uri = LINE_CHART_URI.get();
        // The line-chart data is sent as JSON through getImage, tagged "linechart".
        return getImage("linechart", uri, request.getData());
    }

    /**
     * The URI, query parameters and headers all come from the request itself rather than from the
     * timeseries property, and no content type is added here.
     */
    public byte[] getTimeSeriesChart(TimeSeriesRequest request) {
        Object payload = getRequestJsonPayload(request);
        return doRequest("timeseries", request.getUri(), request.getQueryParams(), payload, request.getHeaders());
    }

    /**
     * A serialization failure becomes IllegalStateException before doRequest runs, so it is not
     * timed or counted.
     */
    private Object getRequestJsonPayload(TimeSeriesRequest request) {
        Object payload = null;
        try {
            payload = mapper.writeValueAsString(request.getData());
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Can't translate the request %s to JSON payload: %s", request, e.getMessage()), e);
        }
        return payload;
    }

    /**
     * Serializes the chart data to JSON, sets an application/json content type and posts to the
     * given uri with no query parameters.
     */
    private byte[] getImage(String requestType, String uri, XYChartData request) {
        Object payload = null;
        try {
            payload = mapper.writeValueAsString(request);
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Can't translate the request %s to JSON payload: %s", request, e.getMessage()), e);
        }
        NFMultivaluedMap<String, String> extraHeaders = new NFMultivaluedMap<String, String>();
        extraHeaders.addFirst("Content-type", "application/json");
        return doRequest(requestType, uri, null, payload, extraHeaders);
    }

    /**
     * With skipNulls, null values are dropped rather than written, so [1.0, null, 2.0] becomes
     * "1.0,2.0" and later values shift left.
     */
    private static final Joiner DATA_JOINER = Joiner.on(',').skipNulls();
    private static final Joiner LINE_JOINER = Joiner.on('\n').skipNulls();

    /**
     * Joins each inner list with commas and the rows with newlines, e.g. [[1.0, 2.0], [3.0]] gives
     * "1.0,2.0\n3.0". An empty inner list gives an empty line.
     */
    private String toString(List<List<Double>> data) {
        List<String> lines = Lists.newArrayList();
        for (List<Double> points : data) {
            lines.add(DATA_JOINER.join(points));
        }
        return LINE_JOINER.join(lines);
    }

    /**
     * Registers a REST client configured from the LIB_NAME properties, then fetches it by the same
     * name. A registration failure becomes RuntimeException, and a null client becomes
     * IllegalStateException from checkState.
     */
    @PostConstruct
    public void initialize() {
        try {
            RestClientFactory.registerRestClientUsingProperties(LIB_NAME);
        } catch (NIWSClientException e) {
            throw new RuntimeException(String.format("failed to register rest client: %s", LIB_NAME));
        }
        restClient = RestClientFactory.getClient(LIB_NAME);
        Preconditions.checkState(restClient != null, "get null RestClient from factory");
    }

    @PreDestroy
    public void shutdown() {
        // Nulls the field after shutting the client down, so no later request reuses the closed
        // client.
        RestClientFactory.shutdownRestClient(restClient);
        restClient = null;
    }

    /**
     * Returns a fresh builder that is not tied to this client; the built request is sent with its
     * request(client) method or with getLineChart.
     */
    public LineChartRequest.LineChartRequestBuilder lineChart() {
        return LineChartRequest.newBuilder();
    }

    public TimeSeriesRequest.TimeSeriesRequestBuilder timeseries() {
        return TimeSeriesRequest.newBuilder();
    }
}
