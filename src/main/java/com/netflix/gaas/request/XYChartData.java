/*
 * Holds the part every chart request shares: title, x and y axis names, and image width and
 * height. Fields are final and set once by the constructor; Jackson writes them through the
 * annotated getters under the names shown. Subclasses add their own data and chain to equals,
 * hashCode and toString here.
 */
package com.netflix.gaas.request;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The common part of a chart payload: title, axis names and the image size in pixels, sent as
 * JSON "width" and "height".
 */
public class XYChartData {
    private final String title;
    private final String xAxisName;
    private final String yAxisName;
    private final int width;
    private final int height;

    public XYChartData(String title, String xAxisName, String yAxisName, int width, int height) {
        this.title = title;
        this.xAxisName = xAxisName;
        this.yAxisName = yAxisName;
        this.width = width;
        this.height = height;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("xAxisName")
    public String getXAxisName() {
        return xAxisName;
    }

    @JsonProperty("yAxisName")
    public String getYAxisName() {
        return yAxisName;
    }

    @JsonProperty("width")
    public int getWidth() {
        return width;
    }

    @JsonProperty("height")
    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Compares runtime classes rather than using instanceof, so a base object never equals a
        // subclass object with the same fields. It also lets a subclass's equals cast after
        // calling this.
        if (o == null || getClass() != o.getClass())
            return false;
        XYChartData that = (XYChartData) o;
        return width == that.width && height == that.height
                && (title != null ? title.equals(that.title) : that.title == null)
                && (xAxisName != null ? xAxisName.equals(that.xAxisName) : that.xAxisName == null)
                && (yAxisName != null ? yAxisName.equals(that.yAxisName) : that.yAxisName == null);
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier hash over the same fields that equals compares, with a null
        // string counting as 0, so equal objects hash alike.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (xAxisName != null ? xAxisName.hashCode() : 0);
        result = 31 * result + (yAxisName != null ? yAxisName.hashCode() : 0);
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }

    @Override
    public String toString() {
        return "XYChartData{title=" + title + ", xAxisName=" + xAxisName + ", yAxisName=" + yAxisName
                + ", width=" + width + ", height=" + height + '}';
    }
}
