/*
 * Publishes Tracer data as the "tracers" status page. Both views hand the writer straight to
 * Tracer and differ only in the method called and the boolean passed: false for HTML and true for
 * JSON.
 */
package com.netflix.status.renderers;

import com.netflix.logging.Tracer;
import com.netflix.server.base.renderers.BasePageRenderer;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

public class TracersStatusRenderer extends BasePageRenderer {

    public TracersStatusRenderer() {
	super("tracers", "Tracers");
    }

    @Override
    public void renderHtml(HttpServletRequest request, PrintWriter out) {
	Tracer.writeToHtml(out, false);

    }
    
    @Override
    public void renderJson(HttpServletRequest request, PrintWriter out)
	    throws Throwable {

	Tracer.writeToJson(out, true);
    }

}
