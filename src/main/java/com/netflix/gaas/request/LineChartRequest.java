package com.netflix.gaas.request;

import com.netflix.gaas.PlotClient;

import java.util.List;

/**
 * Wraps LineChartData as a Requestable, whose request method sends itself through
 * PlotClient.getLineChart. Instances are made only through the nested builder, which forwards each
 * setter to an inner LineChartDataBuilder and wraps its result.
 */
public class LineChartRequest implements Requestable {
    private final LineChartData data;

    public LineChartData getData() {
        return data;
    }

    /**
     * Private, so the only way to create an instance is LineChartRequestBuilder.build.
     */
    private LineChartRequest(LineChartData data) {
        this.data = data;
    }

    @Override
    public byte[] request(PlotClient client) {
        // Sends the request through the given client and returns its image bytes; errors arrive as
        // RuntimeException from the client.
        return client.getLineChart(this);
    }

    public static LineChartRequestBuilder newBuilder() {
        return new LineChartRequestBuilder();
    }

    public static class LineChartRequestBuilder {
        /**
         * Created in this class's package, which is why the package-private LineChartDataBuilder
         * constructor can be used here.
         */
        private LineChartDataBuilder lineChartBuilder = new LineChartDataBuilder();

        public LineChartRequestBuilder title(String title) {
            lineChartBuilder.title(title);
            return this;
        }

        public LineChartRequestBuilder width(int xdim) {
            this.lineChartBuilder.width(xdim);
            return this;
        }

        public LineChartRequestBuilder setSeries(List<XYChartSeries> series) {
            this.lineChartBuilder.setSeries(series);
            return this;
        }

        public LineChartRequestBuilder addSeries(List<Double> x, List<Double> y) {
            this.lineChartBuilder.addSeries(x, y);
            return this;
        }

        public LineChartRequestBuilder addSeries(String name, List<Double> x, List<Double> y) {
            this.lineChartBuilder.addSeries(name, x, y);
            return this;
        }

        public LineChartRequestBuilder height(int ydim) {
            this.lineChartBuilder.height(ydim);
            return this;
        }

        public LineChartRequestBuilder xAxis(String xAxisName) {
            this.lineChartBuilder.xAxis(xAxisName);
            return this;
        }

        public LineChartRequestBuilder addSeries(String name, List<Double> y) {
            this.lineChartBuilder.addSeries(name, y);
            return this;
        }

        public LineChartRequestBuilder addSeries(XYChartSeries data) {
            this.lineChartBuilder.addSeries(data);
            return this;
        }

        public LineChartRequestBuilder addSeries(List<Double> y) {
            this.lineChartBuilder.addSeries(y);
            return this;
        }

        public LineChartRequestBuilder yAxis(String yAxisName) {
            this.lineChartBuilder.yAxis(yAxisName);
            return this;
        }

        /**
         * Each call makes a new request, but every result shares the inner builder's series list.
         */
        public LineChartRequest build() {
            return new LineChartRequest(lineChartBuilder.build());
        }
    }
}
