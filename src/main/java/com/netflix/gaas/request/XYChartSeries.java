/*
 * Describes one named line of a chart as lists of x and y values, read and written by Jackson
 * under the JSON names name, x and y. It is built once through the annotated constructor, and the
 * lists are stored as given, not copied. Equality and hash cover all three fields, with null
 * matching only null.
 */
package com.netflix.gaas.request;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One named line of a chart: its x values (may be null, then the points are evenly spaced) and
 * its y values.
 */
public class XYChartSeries {
    private final String name;
    private final List<Double> x;
    private final List<Double> y;

    @JsonCreator
    public XYChartSeries(@JsonProperty("name") String name,
                         @JsonProperty("x") List<Double> x,
                         @JsonProperty("y") List<Double> y) {
        this.name = name;
        this.x = x;
        this.y = y;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("x")
    public List<Double> getX() {
        return x;
    }

    @JsonProperty("y")
    public List<Double> getY() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        XYChartSeries that = (XYChartSeries) o;
        // The lists compare element by element through List.equals, so x = [1.0, 2.0] differs from
        // [2.0, 1.0], and an ArrayList can equal another List type holding the same values.
        return (name != null ? name.equals(that.name) : that.name == null)
                && (x != null ? x.equals(that.x) : that.x == null)
                && (y != null ? y.equals(that.y) : that.y == null);
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (x != null ? x.hashCode() : 0);
        result = 31 * result + (y != null ? y.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "XYChartSeries{name=" + name + ", x=" + x + ", y=" + y + '}';
    }
}
