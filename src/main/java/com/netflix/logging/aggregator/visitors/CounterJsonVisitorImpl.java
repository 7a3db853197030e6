/*
 * Writes each counter entry as name, decoded country code and formatted count fields inside the
 * base visitor's JSON layout; unlike the tracer JSON visitor it writes no hour field.
 */
package com.netflix.logging.aggregator.visitors;

import com.netflix.logging.aspects.CountryUtil;
import com.netflix.logging.dto.CountEntry;

import java.io.PrintWriter;

/**
 * Type CounterJsonVisitorImpl
 */
public class CounterJsonVisitorImpl extends AbstractJsonVisitorImpl
{
    public CounterJsonVisitorImpl(PrintWriter out, boolean fullNames)
    {
        super(out, fullNames);
    }

    public void beginEntry(Object e, String hour)
    {
        super.beginEntry(e, hour);
        CountEntry entry = (CountEntry) e;
        String name = entry.getName();

        out.print(valuePair("name", name)
                + "," + valuePair("country", CountryUtil.decodeCountryCode(entry.getCountryId()))
                + "," + valuePair("count", formatter.format(entry.getValue()).toString()));
    }
}
