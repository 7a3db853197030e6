/*
 * Read-only view of one HTTP request handed to ContentGenerator.contentGenerator: its path,
 * request line, headers, query parameters and remote host.
 */
package com.netflix.sysutil.http;

import java.util.Map;

public interface RequestInfo 
{
    /**
     * Request header names as written on the wire, for use as getRequestByHeader arguments; for
     * example, HEADER_HOST gives the Host value.
     */
    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_ACCEPT_CHARSET = "Accept-Charset";
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_EXPECT = "Expect";
    public static final String HEADER_FROM = "From";
    public static final String HEADER_HOST = "Host";
    public static final String HEADER_IF_MATCH = "If-Match";
    public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
    public static final String HEADER_IF_NONE_MATCH = "If-None-Match";
    public static final String HEADER_IF_RANGE = "If-Range";
    public static final String HEADER_IF_UNMODIFIED_SINCE = "If-Unmodified-Since";
    public static final String HEADER_MAX_FORWARDS = "Max-Forwards";
    public static final String HEADER_PROXY_AUTHORIZATION = "Proxy-Authorization";
    public static final String HEADER_RANGE = "Range";
    public static final String HEADER_REFERER = "Referer";
    public static final String HEADER_TE = "TE";
    public static final String HEADER_USER_AGENT = "User-Agent";
    
    /*
     * So, if client accesses /blah/blah2.jsp?a=1
     * then 
     *  - request line is GET /blah/blah2.jsp
     *  - path is /blah/blah2.jsp
     */
    public String getPath();
    /**
     * Raw Map; this interface fixes no key or value types.
     */
    public Map getRequestHeaders();
    public String getRequestLine();
    public String getRequestByHeader(String headerName);
    /**
     * Parsed query string; in the example in ContentGenerator, /index.jsp?foo=bar gives foo mapped
     * to bar.
     */
    public Map getQueryParams();
    public String getRemoteHost();
}
