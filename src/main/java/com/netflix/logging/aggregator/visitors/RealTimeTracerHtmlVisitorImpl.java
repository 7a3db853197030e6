/*
 * Renders real-time tracer entries with the same 18-column rows and empty-table placeholder as
 * TracerHtmlVisitorImpl; only the heading differs, to mark the data as real time.
 */
package com.netflix.logging.aggregator.visitors;

import com.netflix.logging.aggregator.Bucketer;

import java.io.PrintWriter;

/**
 * Type RealTimeTracerHtmlVisitorImpl
 */
public class RealTimeTracerHtmlVisitorImpl extends TracerHtmlVisitorImpl
{
    public RealTimeTracerHtmlVisitorImpl(PrintWriter out, boolean fullNames)
    {
        super(out, fullNames);
    }

    public void beginBucketer(Bucketer bucketer)
    {
        // Only the shared style block: TracerHtmlVisitorImpl.beginBucketer would also write the
        // "Tracers" heading and open a table of its own before the lines below.
        new AbstractHtmlVisitorImpl(out, fullNames) {}.beginBucketer(bucketer);

        // These columns must stay in the same order as the cells written by
        // TracerHtmlVisitorImpl.beginEntry, since every row comes from there.
        out.println("<h3>Real Time Tracers</h3>");
        out.println("<table class='list' cellspacing=0>"
                + "<tr>"
                + "<th class='list'>Bucket Time</th>"
                + "<th class='list'>Name</th>"
                + "<th class='list'>Country</th>"
                + "<th class='list'>#</th>"
                + "<th class='list'>Mean</th>"
                + "<th class='list'>99th percentile</th>"
                + "<th class='list'>95th percentile</th>"
                + "<th class='list'>Median</th>"
                + "<th class='list'>Min</th>"
                + "<th class='list'>Max</th>"
                + "<th class='list'>&lt;10</th>"
                + "<th class='list'>10-50</th>"
                + "<th class='list'>50-100</th>"
                + "<th class='list'>100-500</th>"
                + "<th class='list'>500-1000</th>"
                + "<th class='list'>1000-5000</th>"
                + "<th class='list'>5000-10000</th>"
                + "<th class='rightmost'>&gt;10000</th>"
                + "</tr><tr>");
    }

    public void beginEntry(Object e, String hour)
    {
        // Delegates to TracerHtmlVisitorImpl, which opens the row, shortens the name and writes
        // all 18 cells in the order of the header above.
        super.beginEntry(e, hour);
    }
}
