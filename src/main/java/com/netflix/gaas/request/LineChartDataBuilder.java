/*
 * Fluent builder for LineChartData. Fields left unset stay null or zero, and build passes them
 * straight to the constructor. The addSeries overloads wrap their arguments in an XYChartSeries,
 * filling any name or x list that is not given with null.
 */
package com.netflix.gaas.request;

import com.google.common.collect.Lists;

import java.util.List;

public class LineChartDataBuilder {
    private String title;
    private String xAxisName;
    private String yAxisName;
    private int width;
    private int height;
    /**
     * build hands this same list to LineChartData, so calling addSeries after build also changes
     * the already-built object's series.
     */
    private List<XYChartSeries> series = Lists.newArrayList();

    /**
     * Package-private, so code outside this package gets a builder through
     * LineChartData.newBuilder or LineChartRequest's builder.
     */
    LineChartDataBuilder() {
    }

    public LineChartDataBuilder title(String title) {
        this.title = title;
        return this;
    }

    public LineChartDataBuilder xAxis(String xAxisName) {
        this.xAxisName = xAxisName;
        return this;
    }

    public LineChartDataBuilder yAxis(String yAxisName) {
        this.yAxisName = yAxisName;
        return this;
    }

    public LineChartDataBuilder width(int xdim) {
        this.width = xdim;
        return this;
    }

    public LineChartDataBuilder height(int ydim) {
        this.height = ydim;
        return this;
    }

    /**
     * Replaces the list instead of copying it, so later addSeries calls add to the caller's list.
     */
    public LineChartDataBuilder setSeries(List<XYChartSeries> series) {
        this.series = series;
        return this;
    }

    public LineChartDataBuilder addSeries(String name, List<Double> x, List<Double> y) {
        this.series.add(new XYChartSeries(name, x, y));
        return this;
    }

    public LineChartDataBuilder addSeries(List<Double> x, List<Double> y) {
        this.series.add(new XYChartSeries(null, x, y));
        return this;
    }

    /**
     * Only y values are given; the series is stored with a null name and a null x list.
     */
    public LineChartDataBuilder addSeries(List<Double> y) {
        this.series.add(new XYChartSeries(null, null, y));
        return this;
    }

    public LineChartDataBuilder addSeries(String name, List<Double> y) {
        this.series.add(new XYChartSeries(name, null, y));
        return this;
    }

    public LineChartDataBuilder addSeries(XYChartSeries data) {
        this.series.add(data);
        return this;
    }

    public LineChartData build() {
        return new LineChartData(title, xAxisName, yAxisName, width, height, series);
    }
}
