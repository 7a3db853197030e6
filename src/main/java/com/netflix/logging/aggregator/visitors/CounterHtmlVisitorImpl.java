/*
 * Renders counter entries as a four-column HTML table of bucket time, name, country and count. The
 * base class writes the styles, opens and closes rows and closes the table; endBucketer adds a
 * placeholder row when nothing was written.
 */
package com.netflix.logging.aggregator.visitors;

import com.netflix.logging.aggregator.Bucketer;
import com.netflix.logging.aspects.CountryUtil;
import com.netflix.logging.dto.CountEntry;

import java.io.PrintWriter;

/**
 * Type CounterHtmlVisitorImpl.
 */
public class CounterHtmlVisitorImpl extends AbstractHtmlVisitorImpl
{
    public CounterHtmlVisitorImpl(PrintWriter out, boolean fullNames)
    {
        super(out, fullNames);
    }

    public void beginBucketer(Bucketer bucketer)
    {
        super.beginBucketer(bucketer);
        out.println("<h3>Counters</h3>");
        out.println("<table class='list' cellspacing=0><tr><th class='list'>Bucket Time</th><th class='list'>Name</th><th class='list'>Country</th><th class='rightmost'>Count</th></tr><tr>");
    }

    public void beginEntry(Object e, String hour)
    {
        super.beginEntry(e, hour);
        CountEntry entry = (CountEntry) e;
        String name = entry.getName();

        // Unless full names were asked for, names over 150 characters are cut to their first 145
        // characters plus " ...".
        if (!fullNames && name.length() > 150)
        {
            name = trimStringWithEllipsis(name, 150);
        }

        // The country id is decoded to a code for display, and the count goes through the shared
        // formatter, so 12345 shows as 12,345 in a locale that groups with commas.
        out.println(new StringBuilder(256)
                .append("<td class='list' align='right'>")
                .append(hour)
                .append("</td><td class='list'>")
                .append(name)
                .append("</td><td class='list'>")
                .append(CountryUtil.decodeCountryCode(entry.getCountryId()))
                .append("</td><td class='rightmost' align='right'>")
                .append(formatter.format(entry.getValue()).toString())
                .append("</td>")
                .toString());
    }

    public void endBucketer(Bucketer bucketer)
    {
        if (entryCounter == 0)
        {
            // The colspan of 4 covers the four header columns.
            out.println("<tr><td colspan='4'><i>--none--</i></td></tr>");
        }

        super.endBucketer(bucketer);
    }
}
