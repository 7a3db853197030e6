/*
 * Builds requests for a time-series plotting service and sends them through a PlotClient, which
 * returns the response as raw bytes. A TimeSeriesRequest holds a target path, the chart data, and
 * header and query-parameter maps. TimeSeriesRequestBuilder collects chart fields into a
 * RegularTimeSeriesChartDataBuilder. Its findSimilar and findPrediction methods hand that same
 * data builder to a SimilarityRequestBuilder or a PredictionRequestBuilder, which add their own
 * query parameters, Accept header and path. Each build reads the path property at that moment, so
 * a runtime configuration change affects only requests built afterwards.
 */
package com.netflix.gaas.request;

import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.DynamicStringProperty;
import com.netflix.gaas.PlotClient;
import com.netflix.niws.client.NFMultivaluedMap;

import java.util.List;

public class TimeSeriesRequest implements Requestable {

    /**
     * Chart content produced by the data builder when build was called.
     */
    private final RegularTimeSeriesChartData data;

    /**
     * Empty for plain chart requests; only the prediction and similarity builders fill it.
     */
    private final NFMultivaluedMap<String, String> queryParams;
    private final NFMultivaluedMap<String, String> headers;

    /**
     * Path copied from one of the three dynamic properties at build time and not re-read later.
     */
    private final String uri;

    private static final DynamicPropertyFactory PROP_FACTORY = DynamicPropertyFactory.getInstance();
    /**
     * Each property is looked up by key with the given path as its default; get() returns the
     * current value, which configuration may change while running.
     */
    public static final DynamicStringProperty TIMESERIES_CHART_URI = PROP_FACTORY.getStringProperty("netflix.gaas.timeseries.chart.uri", "/REST/v1/plot/timeseries");
    public static final DynamicStringProperty PREDICTION_URI = PROP_FACTORY.getStringProperty("netflix.gaas.timeseries.prediction.uri", "/REST/v1/ts/prediction");
    public static final DynamicStringProperty SIMILARITY_URI = PROP_FACTORY.getStringProperty("netflix.gaas.timeseries.similar.uri", "/REST/v1/ts/similar");

    /**
     * Private, so instances come only from the nested builders; note the parameter order puts
     * headers before queryParams.
     */
    private TimeSeriesRequest(String uri, RegularTimeSeriesChartData data, NFMultivaluedMap<String, String> headers, NFMultivaluedMap<String, String> queryParams) {
        this.uri = uri;
        this.data = data;
        this.queryParams = queryParams;
        this.headers = headers;
    }

    private TimeSeriesRequest(String uri, RegularTimeSeriesChartData data) {
        // Plain chart requests get fresh empty maps, so no query parameters or headers are sent
        // from here.
        this(uri, data, new NFMultivaluedMap<String, String>(), new NFMultivaluedMap<String, String>());
    }

    public String getUri() {
        return uri;
    }

    /**
     * Returns the field itself, so changes made by a caller are seen by anything that later reads
     * this request.
     */
    public NFMultivaluedMap<String, String> getQueryParams() {
        return queryParams;
    }

    public NFMultivaluedMap<String, String> getHeaders() {
        return headers;
    }

    public static TimeSeriesRequestBuilder newBuilder() {
        return new TimeSeriesRequestBuilder();
    }


    /**
     * Hands this whole request, including its path, headers and parameters, to the client and
     * returns the client's bytes unchanged; the same client method is used for all three request
     * kinds.
     */
    @Override
    public byte[] request(PlotClient client) {
        return client.getTimeSeriesChart(this);
    }

    public RegularTimeSeriesChartData getData() {
        return data;
    }


    /**
     * Entry point from newBuilder(); every setter below only forwards to dataBuilder and returns
     * this for chaining.
     */
    public static class TimeSeriesRequestBuilder {

        /**
         * Created once per builder and later shared by reference with any similarity or prediction
         * builder derived from it.
         */
        private final RegularTimeSeriesChartDataBuilder dataBuilder = new RegularTimeSeriesChartDataBuilder();

        private TimeSeriesRequestBuilder() {
        }

        /**
         * Reads TIMESERIES_CHART_URI now and builds the data; the result carries empty header and
         * parameter maps.
         */
        public TimeSeriesRequest build() {
            return new TimeSeriesRequest(TIMESERIES_CHART_URI.get(), dataBuilder.build());
        }

        public TimeSeriesRequestBuilder title(String title) {
            dataBuilder.title(title);
            return this;
        }

        public TimeSeriesRequestBuilder step(int step) {
            dataBuilder.step(step);
            return this;
        }

        public TimeSeriesRequestBuilder start(long start) {
            dataBuilder.start(start);
            return this;
        }

        public TimeSeriesRequestBuilder addSeries(List<Double> x, List<Double> y) {
            dataBuilder.addSeries(x, y);
            return this;
        }

        public TimeSeriesRequestBuilder height(int ydim) {
            dataBuilder.height(ydim);
            return this;
        }

        public TimeSeriesRequestBuilder addSeries(List<Double> y) {
            dataBuilder.addSeries(y);
            return this;
        }

        public TimeSeriesRequestBuilder addSeries(XYChartSeries data) {
            dataBuilder.addSeries(data);
            return this;
        }

        public TimeSeriesRequestBuilder yAxis(String yAxisName) {
            dataBuilder.yAxis(yAxisName);
            return this;
        }

        public TimeSeriesRequestBuilder width(int xdim) {
            dataBuilder.width(xdim);
            return this;
        }

        public TimeSeriesRequestBuilder setSeries(List<XYChartSeries> series) {
            dataBuilder.setSeries(series);
            return this;
        }

        public TimeSeriesRequestBuilder xAxis(String xAxisName) {
            dataBuilder.xAxis(xAxisName);
            return this;
        }

        public TimeSeriesRequestBuilder addSeries(String name, List<Double> x, List<Double> y) {
            dataBuilder.addSeries(name, x, y);
            return this;
        }

        public TimeSeriesRequestBuilder addSeries(String name, List<Double> y) {
            dataBuilder.addSeries(name, y);
            return this;
        }

        // END Delegates

        public SimilarityRequestBuilder findSimilar() {
            // Passes this builder's own data builder, so chart fields set before or after the
            // switch, on either builder, end up in the same data.
            return new SimilarityRequestBuilder(dataBuilder);
        }

        public PredictionRequestBuilder findPrediction() {
            // Same sharing as findSimilar: the prediction builder continues filling the data
            // builder this one started.
            return new PredictionRequestBuilder(dataBuilder);
        }
    }

    /**
     * Adds prediction settings on top of the shared chart data and targets PREDICTION_URI.
     */
    public static class PredictionRequestBuilder {

        private final RegularTimeSeriesChartDataBuilder dataBuilder;
        /**
         * Default of one day: 24*60*60*1000 = 86,400,000 ms. Being an int, the largest window is
         * 2,147,483,647 ms, about 24.8 days.
         */
        private int futureInMs = 24 * 60 * 60 * 1000;
        private int periodInMs = 24 * 60 * 60 * 1000;

        /**
         * Sent to the service under the name maxFreqCount, not maxFrequency.
         */
        private int maxFrequency = 5;
        /**
         * Becomes the Accept header; the last want* call wins, and image/png is used if none is
         * made.
         */
        private String acceptType = "image/png";

        /**
         * Writes the three settings as decimal strings (e.g. withPeriod(3600000) sends
         * periodInMs=3600000), sets Accept from acceptType and Content-type to JSON, then builds
         * the shared data.
         */
        public TimeSeriesRequest build() {

            NFMultivaluedMap<String, String> queryParams = new NFMultivaluedMap<String, String>();

            queryParams.putSingle("futureInMs", Integer.toString(futureInMs));
            queryParams.putSingle("periodInMs", Integer.toString(periodInMs));
            queryParams.putSingle("maxFreqCount", Integer.toString(maxFrequency));

            NFMultivaluedMap<String, String> headers = new NFMultivaluedMap<String, String>();

            headers.putSingle("Accept", acceptType);
            headers.putSingle("Content-type", "application/json");

            return new TimeSeriesRequest(PREDICTION_URI.get(), dataBuilder.build(), headers, queryParams);
        }

        /**
         * Public, so a prediction builder can also wrap any data builder directly rather than
         * coming from findPrediction.
         */
        public PredictionRequestBuilder(RegularTimeSeriesChartDataBuilder dataBuilder) {
            this.dataBuilder = dataBuilder;
        }

        public PredictionRequestBuilder wantChart() {
            acceptType = "image/png";
            return this;
        }

        public PredictionRequestBuilder wantJson() {
            acceptType = "application/json";
            return this;
        }

        public PredictionRequestBuilder wantBase64() {
            acceptType = "text/plain";
            return this;
        }

        public PredictionRequestBuilder withPeriod(int periodInMs) {
            this.periodInMs = periodInMs;
            return this;
        }

        /**
         * Sets how far ahead to predict; sent as futureInMs.
         */
        public PredictionRequestBuilder forWindow(int futureInMs) {
            this.futureInMs = futureInMs;
            return this;
        }

        /**
         * Sent as maxFreqCount; defaults to 5 if never called.
         */
        public PredictionRequestBuilder maxFrequency(int maxCount) {
            this.maxFrequency = maxCount;
            return this;
        }

        /**
         * These chart setters mirror TimeSeriesRequestBuilder but return this builder, so a chain
         * stays on the prediction type and can still reach build().
         */
        public PredictionRequestBuilder title(String title) {
            dataBuilder.title(title);
            return this;
        }

        public PredictionRequestBuilder step(int step) {
            dataBuilder.step(step);
            return this;
        }

        public PredictionRequestBuilder start(long start) {
            dataBuilder.start(start);
            return this;
        }

        public PredictionRequestBuilder addSeries(List<Double> x, List<Double> y) {
            dataBuilder.addSeries(x, y);
            return this;
        }

        public PredictionRequestBuilder height(int ydim) {
            dataBuilder.height(ydim);
            return this;
        }

        public PredictionRequestBuilder addSeries(List<Double> y) {
            dataBuilder.addSeries(y);
            return this;
        }

        public PredictionRequestBuilder addSeries(XYChartSeries data) {
            dataBuilder.addSeries(data);
            return this;
        }

        public PredictionRequestBuilder yAxis(String yAxisName) {
            dataBuilder.yAxis(yAxisName);
            return this;
        }

        public PredictionRequestBuilder width(int xdim) {
            dataBuilder.width(xdim);
            return this;
        }

        public PredictionRequestBuilder setSeries(List<XYChartSeries> series) {
            dataBuilder.setSeries(series);
            return this;
        }

        public PredictionRequestBuilder xAxis(String xAxisName) {
            dataBuilder.xAxis(xAxisName);
            return this;
        }

        public PredictionRequestBuilder addSeries(String name, List<Double> x, List<Double> y) {
            dataBuilder.addSeries(name, x, y);
            return this;
        }

        public PredictionRequestBuilder addSeries(String name, List<Double> y) {
            dataBuilder.addSeries(name, y);
            return this;
        }
    }

    /**
     * Adds similarity settings on top of the shared chart data and targets SIMILARITY_URI.
     */
    public static class SimilarityRequestBuilder {

        private final RegularTimeSeriesChartDataBuilder dataBuilder;
        /**
         * Sent as tsIndex=-1 when targetTimeSeries is never called.
         */
        private int targetSeriesIndex = -1;
        /**
         * Sent as count; defaults to 1.
         */
        private int similarCount = 1;
        private String acceptType = "image/png";

        /**
         * Writes count and tsIndex as decimal strings, sets Accept from acceptType and
         * Content-type to JSON, reads SIMILARITY_URI now, then builds the shared data.
         */
        public TimeSeriesRequest build() {

            NFMultivaluedMap<String, String> queryParams = new NFMultivaluedMap<String, String>();

            queryParams.putSingle("count", Integer.toString(similarCount));
            queryParams.putSingle("tsIndex", Integer.toString(targetSeriesIndex));

            NFMultivaluedMap<String, String> headers = new NFMultivaluedMap<String, String>();

            headers.putSingle("Accept", acceptType);
            headers.putSingle("Content-type", "application/json");

            return new TimeSeriesRequest(SIMILARITY_URI.get(), dataBuilder.build(), headers, queryParams);
        }

        /**
         * Unlike the prediction builder, this one offers only text/plain and image/png; there is
         * no JSON option.
         */
        public SimilarityRequestBuilder wantBase64() {
            this.acceptType = "text/plain";
            return this;
        }

        public SimilarityRequestBuilder wantChart() {
            this.acceptType = "image/png";
            return this;
        }

        public SimilarityRequestBuilder(RegularTimeSeriesChartDataBuilder dataBuilder) {
            this.dataBuilder = dataBuilder;
        }

        /**
         * Stored as given without a range check and sent as tsIndex.
         */
        public SimilarityRequestBuilder targetTimeSeries(int index) {
            this.targetSeriesIndex = index;
            return this;
        }

        /**
         * Stored as given and sent as the count query parameter.
         */
        public SimilarityRequestBuilder upto(int maxCount) {
            this.similarCount = maxCount;
            return this;
        }

        /**
         * These chart setters forward to the shared data builder and return this builder, so a
         * chain stays on the similarity type.
         */
        public SimilarityRequestBuilder title(String title) {
            dataBuilder.title(title);
            return this;
        }

        public SimilarityRequestBuilder step(int step) {
            dataBuilder.step(step);
            return this;
        }

        public SimilarityRequestBuilder start(long start) {
            dataBuilder.start(start);
            return this;
        }

        public SimilarityRequestBuilder addSeries(List<Double> x, List<Double> y) {
            dataBuilder.addSeries(x, y);
            return this;
        }

        public SimilarityRequestBuilder height(int ydim) {
            dataBuilder.height(ydim);
            return this;
        }

        public SimilarityRequestBuilder addSeries(List<Double> y) {
            dataBuilder.addSeries(y);
            return this;
        }

        public SimilarityRequestBuilder addSeries(XYChartSeries data) {
            dataBuilder.addSeries(data);
            return this;
        }

        public SimilarityRequestBuilder yAxis(String yAxisName) {
            dataBuilder.yAxis(yAxisName);
            return this;
        }

        public SimilarityRequestBuilder width(int xdim) {
            dataBuilder.width(xdim);
            return this;
        }

        public SimilarityRequestBuilder setSeries(List<XYChartSeries> series) {
            dataBuilder.setSeries(series);
            return this;
        }

        public SimilarityRequestBuilder xAxis(String xAxisName) {
            dataBuilder.xAxis(xAxisName);
            return this;
        }

        public SimilarityRequestBuilder addSeries(String name, List<Double> x, List<Double> y) {
            dataBuilder.addSeries(name, x, y);
            return this;
        }

        public SimilarityRequestBuilder addSeries(String name, List<Double> y) {
            dataBuilder.addSeries(name, y);
            return this;
        }
    }

}
