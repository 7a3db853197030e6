/*
 * Renders tracer entries as an 18-column HTML table. The columns are bucket time, name, country,
 * point count, mean, the 99th and 95th percentiles, median, min, max and eight histogram counts
 * labelled from under 10 to over 10000. The base class supplies the styles, row opening with
 * alternating colours and table closing. endBucketer adds a full-width placeholder row when no
 * entry was written.
 */
package com.netflix.logging.aggregator.visitors;

import com.netflix.logging.aggregator.Bucketer;
import com.netflix.logging.aspects.CountryUtil;
import com.netflix.logging.dto.TracerEntry;

import java.io.PrintWriter;

/**
 * Type TracerHtmlVisitorImpl.
 */
public class TracerHtmlVisitorImpl extends AbstractHtmlVisitorImpl
{
    public TracerHtmlVisitorImpl(PrintWriter out, boolean fullNames)
    {
        super(out, fullNames);
    }

    public void beginBucketer(Bucketer bucketer)
    {
        super.beginBucketer(bucketer);
        out.println("<h3>Tracers</h3>");
        // The header sets the column order; beginEntry must append cells in the same order, and
        // RealTimeTracerHtmlVisitorImpl repeats this list.
        out.println("<table class='list' cellspacing=0>"
                + "<tr>"
                + "<th class='list'>" + "Bucket Time" + "</th>"
                + "<th class='list'>" + "Name" + "</th>"
                + "<th class='list'>" + "Country" + "</th>"
                + "<th class='list'>" + "#" + "</th>"
                + "<th class='list'>" + "Mean" + "</th>"
                + "<th class='list'>" + "99th percentile" + "</th>"
                + "<th class='list'>" + "95th percentile" + "</th>"
                + "<th class='list'>" + "Median" + "</th>"
                + "<th class='list'>" + "Min" + "</th>"
                + "<th class='list'>" + "Max" + "</th>"
                + "<th class='list'>" + "&lt;10" + "</th>"
                + "<th class='list'>" + "10-50" + "</th>"
                + "<th class='list'>" + "50-100" + "</th>"
                + "<th class='list'>" + "100-500" + "</th>"
                + "<th class='list'>" + "500-1000" + "</th>"
                + "<th class='list'>" + "1000-5000" + "</th>"
                + "<th class='list'>" + "5000-10000" + "</th>"
                + "<th class='rightmost'>" + "&gt;10000" + "</th>"
                + "</tr>"
                + "<tr>");
    }

    public void endBucketer(Bucketer bucketer)
    {
        if (entryCounter == 0)
        {
            // A colspan of 18 spans every header column: ten statistics and eight histogram
            // ranges.
            out.println("<tr><td colspan='18'><i>--none--</i></td></tr>");
        }
        super.endBucketer(bucketer);
    }

    public void beginEntry(Object e, String hour)
    {
        super.beginEntry(e, hour);
        TracerEntry entry = (TracerEntry) e;
        String name = entry.getName();

        // Unless fullNames is set, names over 60 characters are shortened; a 75-character name
        // becomes its first 55 characters followed by " ...".
        if (!fullNames && name.length() > 60)
        {
            name = trimStringWithEllipsis(name, 60);
        }
        
        // Cells follow the header order, getHist1 under "<10" through getHist8 under ">10000".
        // Every number goes through the shared formatter, so counts get grouping separators and
        // fractional statistics such as the mean are rounded; under the usual default pattern,
        // with at most three fraction digits, 12.34567 shows as 12.346.
        out.println(new StringBuilder(1024)
                .append("<td class='list' align='right'>")
                .append(hour)
                .append("</td><td class='list'>")
                .append(name)
                .append("</td><td class='list' align='right'>")
                .append(CountryUtil.decodeCountryCode(entry.getCountryId()))
                .append("</td><td class='list' align='right'>")
                .append(formatter.format(entry.getNumPoints()))
                .append("</td><td class='list' align='right'>")
                .append(formatter.format(entry.getMean()))
                .append("</td><td class='list' align='right'>")
                .append(formatter.format(entry.getPercentile99()))
                .append("</td><td class='list' align='right'>")
                .append(formatter.format(entry.getPercentile95()))
                .append("</td><td class='list' align='right'>")
                .append(formatter.format(entry.getMedian()))
                .append("</td><td class='list' align='right'>")
                .append(formatter.format(entry.getMin()))
                .append("</td><td class='list' align='right'>")
                .append(formatter.format(entry.getMax()))
                .append("</td><td class='list' align='right'>")
                .append(formatter.format(entry.getHist1()))
                .append("</td><td class='list' align='right'>")
                .append(formatter.format(entry.getHist2()))
                .append("</td><td class='list' align='right'>")
                .append(formatter.format(entry.getHist3()))
                .append("</td><td class='list' align='right'>")
                .append(formatter.format(entry.getHist4()))
                .append("</td><td class='list' align='right'>")
                .append(formatter.format(entry.getHist5()))
                .append("</td><td class='list' align='right'>")
                .append(formatter.format(entry.getHist6()))
                .append("</td><td class='list' align='right'>")
                .append(formatter.format(entry.getHist7()))
                .append("</td><td class='rightmost' align='right'>")
                .append(formatter.format(entry.getHist8()))
                .append("</td>")
                .toString());
    }
}
