package com.netflix.server.base.status;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

/**
 * One section of the status page, selected by its name as a request parameter.
 */
public interface IStatusRenderer {

    String getName();

    String getTitle();

    void renderHtml(HttpServletRequest request, PrintWriter out);

    void renderJson(HttpServletRequest request, PrintWriter out) throws Throwable;
}
