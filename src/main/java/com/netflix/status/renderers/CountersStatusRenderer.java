/*
 * Hands both renderings to the logging framework's Counter class, which writes straight into the
 * response writer. The boolean argument is false for HTML and true for JSON; what it controls is
 * defined by Counter.
 */
package com.netflix.status.renderers;

import com.netflix.logging.Counter;
import com.netflix.server.base.renderers.BasePageRenderer;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

/**
 * A renderer that will generate counters Html report using the
 * logging framework.
 */
public class CountersStatusRenderer extends BasePageRenderer {

    public CountersStatusRenderer() {
        super("counters", "Counters");
    }

    @Override
    public void renderHtml(HttpServletRequest request, PrintWriter out) {
        Counter.writeToHtml(out, false);
    }

    @Override
    public void renderJson(HttpServletRequest request, PrintWriter out) throws Throwable {
        Counter.writeToJson(out, true);
    }
}
