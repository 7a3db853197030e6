/*
 * Base for the HTML visitors. beginBucketer writes a shared CSS block, each beginEntry opens a row
 * with alternating classes, endEntry closes the row and endBucketer closes the table. Subclasses
 * open that table with their own heading and columns and write the cells.
 */
package com.netflix.logging.aggregator.visitors;

import com.netflix.logging.aggregator.Bucketer;

import java.io.PrintWriter;
import java.text.DecimalFormat;

public abstract class AbstractHtmlVisitorImpl implements Bucketer.Visitor
{
    protected final PrintWriter out;
    protected boolean fullNames;
    /**
     * Counts the rows written; subclasses check it in endBucketer to print a placeholder row when
     * nothing was visited.
     */
    protected int entryCounter = 0;
    protected DecimalFormat formatter = new DecimalFormat();

    public AbstractHtmlVisitorImpl(PrintWriter out, boolean fullNames)
    {
        this.out = out;
        this.fullNames = fullNames;
        formatter.setGroupingSize(3);
    }

    public void beginBucketer(Bucketer bucketer)
    {
        out.println("<style type=\"text/css\">");
        out.println("table.list {border:1px solid black;}");
        out.println("th.list,td.list,th.rightmost,td.rightmost {border-right:1px solid black;border-top:none;border-bottom:none;border-left:none;font-size:9pt;padding-left:2px;padding-right:2px;padding-top:1px;padding-bottom:1px}");
        out.println("th.list,th.rightmost {border-bottom:1px solid black;background-color:#dddddd;font-weight:bold}");
        out.println("th.rightmost,td.rightmost {border-right:none}");
        out.println("tr.even {background-color:#ffffff}");
        out.println("tr.odd {background-color:#eeeeff}");
        out.println("</style>");
    }

    public void endBucketer(Bucketer bucketer)
    {
        out.println("</table>");
    }

    public void beginEntry(Object e, String hour)
    {
        ++entryCounter;
        // The first row raises the counter to 1 and gets class odd, the second gets even, and so
        // on.
        if (entryCounter % 2 == 0)
        {
            out.println("<tr class='even'>");
        }
        else
        {
            out.println("<tr class='odd'>");
        }
    }

    public void endEntry(Object entry)
    {
        out.println("</tr>");
    }

    protected static String trimStringWithEllipsis(String str, int len)
    {
        if (str == null || str.equals("") || str.length() < len)
        {
            return str;
        }
        else
        {
            // Keeps len-5 characters and adds the four-character " ...". With len 60, a
            // 75-character string becomes 55 characters plus the suffix, 59 in all; a len below 5
            // makes substring throw.
            return str.substring(0, len-5).concat(" ...");
        }
    }
}
