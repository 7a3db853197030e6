/*
 * Holds line-chart input: the common XYChartData fields plus a list of series. Jackson builds it
 * through the annotated constructor using the JSON names title, xAxisName, yAxisName, width,
 * height and series. equals and hashCode extend the superclass versions with the series list.
 */
package com.netflix.gaas.request;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class LineChartData extends XYChartData {
    /**
     * Shared by the constructor and the getter so the series field uses one JSON name when read
     * and when written.
     */
    public static final String SERIES_PROP = "series";

    private List<XYChartSeries> series;

    @JsonCreator
    public LineChartData(@JsonProperty("title") String title,
                         @JsonProperty("xAxisName") String xAxisName,
                         @JsonProperty("yAxisName") String yAxisName,
                         @JsonProperty("width") final int xdim,
                         @JsonProperty("height") final int ydim,
                         @JsonProperty(SERIES_PROP) final List<XYChartSeries> series) {
        super(title, xAxisName, yAxisName, xdim, ydim);
        // Stores the list as given, without a copy, so later changes to the caller's list show up
        // here.
        this.series = series;
    }

    @JsonProperty(SERIES_PROP)
    public List<XYChartSeries> getSeries() {
        return series;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Compares exact classes, so an instance of a subclass never equals a LineChartData.
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        LineChartData that = (LineChartData) o;
        if (series != null ? !series.equals(that.series) : that.series != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (series != null ? series.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LineChartData{");
        sb.append("super=").append(super.toString());
        sb.append("series=").append(series);
        sb.append('}');
        return sb.toString();
    }

    /**
     * The returned builder starts with an empty series list and zero width and height.
     */
    public static LineChartDataBuilder newBuilder() {
        return new LineChartDataBuilder();
    }
}
