package com.netflix.sysutil.http;

import java.util.Map;

/**
 * A generator produces one response body and names its MIME type. It may expose child generators
 * keyed by URI.
 */
public interface ContentGenerator 
{
    public static final String TEXT_HTML = "text/html";
    public static final String TEXT_PLAIN = "text/plain";
    public static final String IMAGE_XICON = "image/x-icon";
    public static final String APP_JAVA  = "application/java";
    
    /*
     * As a generalized example of how this should work, let's consider
     * a client requesting /index.jsp?foo=bar
     * 
     *  request would be as follows:
     *      GET /index.jsp
     *      Host: <host>
     *      
     *  In this state, the HTTP server would get:
     *   - info.getPath()              = /index.jsp
     *   - info.getRequestLine()       = GET /index.jsp HTTP/1.1
     *   - info.getRequestByHeader()   = <host>
     *   - info.getQueryParams()       = {"foo" = "bar"} 
     *   
     *   A recommended contentGenerator() answer would be:
     *    
     *   <html><head><title>Hello</title></head>
     *   <body>
     *   <h1>You passed the foo query parameter = <text-of-foo-param>
     *   </body></html>
     *    
     */
    public  byte[] contentGenerator(RequestInfo info);
    /**
     * Expected to be one of the constants above, e.g. TEXT_HTML.
     */
    public  String getMimeType();
    /**
     * May be null when there are no children, as FavIconGenerator returns.
     */
    public  Map getChildContentGenerators();
    
}
