/*
 * Carries a time-series chart request as JSON: the title, axis names and size from XYChartData,
 * plus a start time, a step and the series. Jackson builds it through the annotated constructor
 * and writes it through the annotated getters, so each JSON name must match on both sides.
 * Equality and hash extend the base class's versions with start, step and series.
 */
package com.netflix.gaas.request;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Time-series payload: series sampled every step milliseconds from start (epoch milliseconds).
 */
public class RegularTimeSeriesChartData extends XYChartData {
    private final long start;
    private final int step;
    private final List<XYChartSeries> series;

    @JsonCreator
    public RegularTimeSeriesChartData(@JsonProperty("title") String title,
                                      @JsonProperty("xAxisName") String xAxisName,
                                      @JsonProperty("yAxisName") String yAxisName,
                                      @JsonProperty("width") int width,
                                      @JsonProperty("height") int height,
                                      @JsonProperty("start") long start,
                                      @JsonProperty("step") int step,
                                      @JsonProperty("series") List<XYChartSeries> series) {
        super(title, xAxisName, yAxisName, width, height);
        this.start = start;
        this.step = step;
        // The series list is kept as given, so a caller that later changes that list also changes
        // this object's equality and hash.
        this.series = series;
    }

    @JsonProperty("start")
    public long getStart() {
        return start;
    }

    @JsonProperty("step")
    public int getStep() {
        return step;
    }

    @JsonProperty("series")
    public List<XYChartSeries> getSeries() {
        return series;
    }

    @Override
    public boolean equals(Object o) {
        // The base equals returns true when o is this, and otherwise has already checked that o
        // has exactly this class, so the cast below cannot fail.
        if (!super.equals(o))
            return false;
        RegularTimeSeriesChartData that = (RegularTimeSeriesChartData) o;
        return start == that.start && step == that.step
                && (series != null ? series.equals(that.series) : that.series == null);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit start into an int by XOR of its high and low halves. For example, start
        // = 2^32 + 5 gives (2^32 + 5) ^ 1, which truncates to 4.
        result = 31 * result + (int) (start ^ (start >>> 32));
        result = 31 * result + step;
        result = 31 * result + (series != null ? series.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RegularTimeSeriesChartData{super=" + super.toString() + ", start=" + start + ", step=" + step
                + ", series=" + series + '}';
    }
}
