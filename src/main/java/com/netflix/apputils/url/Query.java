/*
 * Read-only view of a URL query string: the raw query, its encoding, and its parameters by name,
 * as a map or as an iterator of names.
 */
package com.netflix.apputils.url;

import java.util.Iterator;
import java.util.Map;

public interface Query {
    public String getQuery();
    
    public String[] getParameterValues(final String name);
    
    public Map getParameterMap();
    
    public String getParameter(final String name);

    public String getEncoding();

    public Iterator getParameterNames();

    public boolean getHasQueryParameters();
}
