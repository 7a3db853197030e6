/*
 * Base for the JSON visitors, which print one object per bucketer. The first entry opens a
 * "buckets" array, and each entry becomes an object in it. endBucketer closes the array, adds the
 * entry count and closes the object; with no entries the output is an empty object.
 */
package com.netflix.logging.aggregator.visitors;

import com.netflix.logging.aggregator.Bucketer;

import java.io.PrintWriter;
import java.text.DecimalFormat;

import org.codehaus.jettison.json.JSONObject;

/**
 * Type AbstractJsonVisitorImpl
 */
public abstract class AbstractJsonVisitorImpl implements Bucketer.Visitor
{
    protected final PrintWriter out;
    protected boolean fullNames;
    protected DecimalFormat formatter = new DecimalFormat();
    protected int entryCounter = 0;

    public AbstractJsonVisitorImpl(PrintWriter out, boolean fullNames)
    {
        this.out = out;
        this.fullNames = fullNames;
        formatter.setGroupingSize(3);
    }

    public void beginEntry(Object entry, String hour)
    {
        // Only the first entry opens the array; each later one first writes the separating comma.
        if (entryCounter == 0)
        {
            out.println("\"buckets\":[");
            out.print("{");
        }
        else
        {
            out.println(",");
            out.print("{");
        }
        ++entryCounter;
    }

    public void endEntry(Object entry)
    {
        out.print("}");
    }

    public void beginBucketer(Bucketer bucketer)
    {
        out.println("{");
    }

    public void endBucketer(Bucketer bucketer)
    {
        if (entryCounter > 0)
        {
            // Finish out the array.
            out.println();
            out.println("]" + "," + valuePair("count", entryCounter));
        }
        out.println("}");
    }

    protected static String valuePair(String name, Object value)
    {
        // Both sides are quoted, so numbers come out as strings: valuePair("count", 3) gives
        // "count":"3". A null value throws NullPointerException.
        return JSONObject.quote(name) + ":" + JSONObject.quote(value.toString());
    }
}
