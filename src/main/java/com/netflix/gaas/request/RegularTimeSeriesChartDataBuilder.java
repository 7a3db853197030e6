/*
 * Fluent builder for RegularTimeSeriesChartData. It holds the same chart fields and addSeries
 * overloads as LineChartDataBuilder, plus a start and a step. Unset fields stay null or zero and
 * are passed through unchanged on build. Unlike LineChartDataBuilder, its implicit constructor is
 * public.
 */
package com.netflix.gaas.request;

import com.google.common.collect.Lists;

import java.util.List;

public class RegularTimeSeriesChartDataBuilder {
    private String title;
    private String xAxisName;
    private String yAxisName;
    private int width;
    private int height;
    /**
     * start and step default to zero and are passed to the data object without checks.
     */
    private long start;
    private int step;
    /**
     * Handed to the built object without a copy, so adding series after build also changes what
     * was built.
     */
    private List<XYChartSeries> series = Lists.newArrayList();

    public RegularTimeSeriesChartDataBuilder title(String title) {
        this.title = title;
        return this;
    }

    public RegularTimeSeriesChartDataBuilder xAxis(String xAxisName) {
        this.xAxisName = xAxisName;
        return this;
    }

    public RegularTimeSeriesChartDataBuilder yAxis(String yAxisName) {
        this.yAxisName = yAxisName;
        return this;
    }

    public RegularTimeSeriesChartDataBuilder width(int xdim) {
        this.width = xdim;
        return this;
    }

    public RegularTimeSeriesChartDataBuilder height(int ydim) {
        this.height = ydim;
        return this;
    }

    public RegularTimeSeriesChartDataBuilder start(long start) {
        this.start = start;
        return this;
    }

    public RegularTimeSeriesChartDataBuilder step(int step) {
        this.step = step;
        return this;
    }

    public RegularTimeSeriesChartDataBuilder setSeries(List<XYChartSeries> series) {
        this.series = series;
        return this;
    }

    public RegularTimeSeriesChartDataBuilder addSeries(String name, List<Double> x, List<Double> y) {
        this.series.add(new XYChartSeries(name, x, y));
        return this;
    }

    public RegularTimeSeriesChartDataBuilder addSeries(XYChartSeries data) {
        this.series.add(data);
        return this;
    }

    public RegularTimeSeriesChartDataBuilder addSeries(List<Double> x, List<Double> y) {
        this.series.add(new XYChartSeries(null, x, y));
        return this;
    }

    public RegularTimeSeriesChartDataBuilder addSeries(List<Double> y) {
        this.series.add(new XYChartSeries(null, null, y));
        return this;
    }

    public RegularTimeSeriesChartDataBuilder addSeries(String name, List<Double> y) {
        this.series.add(new XYChartSeries(name, null, y));
        return this;
    }

    /**
     * Nothing is validated here; for example, a zero step or an empty series list is passed
     * through as is.
     */
    public RegularTimeSeriesChartData build() {
        return new RegularTimeSeriesChartData(title, xAxisName, yAxisName, width, height, start, step, series);
    }
}
