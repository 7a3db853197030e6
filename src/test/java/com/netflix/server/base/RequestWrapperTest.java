/*
 * Wraps each POST in RequestWrapper inside a servlet. It checks that the body can be read twice,
 * that content length and parameters stay correct, and that a buffering time is recorded. The
 * bodies tried are a form body, a JSON body and a form body with a malformed escape.
 */
package com.netflix.server.base;

import static org.junit.Assert.assertEquals;

import com.netflix.server.context.RequestInfo;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class RequestWrapperTest {

    public static class EchoServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            RequestWrapper wrapped = new RequestWrapper(req);
            RequestInfo info = new RequestInfo("echo");
            // Called before any read, with a fresh request info to receive the time.
            wrapped.updateContentBufferingTime(info);
            String first = IOUtils.toString(wrapped.getInputStream(), "UTF-8");
            String second = IOUtils.toString(wrapped.getReader());
            resp.getWriter().print(first.equals(second) + "|" + wrapped.getContentLength() + "|" + wrapped.getParameter("q")
                                   + "|" + wrapped.getParameter("b") + "|" + wrapped.getParameterValues("q").length
                                   + "|" + (info.getRequestContentBufferTime() >= 0));
        }
    }

    @Test
    public void bodyIsReplayedAndFormParametersKept() throws Exception {
        LocalServer server = new LocalServer();
        server.context.addServlet(new ServletHolder(new EchoServlet()), "/*");
        server.start();
        try {
            // Example: the body b=x+y&q=2&c=3 is 13 bytes. q's first value, 1, comes from the
            // query string, and b decodes '+' to a space. q has two values, one from the query and
            // one from the body.
            assertEquals("true|13|1|x y|2|true", server.call("POST", "/echo?q=1", "b=x+y&q=2&c=3",
                    "Content-Type", "application/x-www-form-urlencoded").body);
            // A JSON body of 7 bytes adds no parameters, so b is null and q has only its query
            // value.
            assertEquals("true|7|1|null|1|true", server.call("POST", "/echo?q=1", "{\"a\":1}",
                    "Content-Type", "application/json").body);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aMalformedEscapeInTheFormBodyLeavesTheOtherParameters() throws Exception {
        LocalServer server = new LocalServer();
        server.context.addServlet(new ServletHolder(new EchoServlet()), "/*");
        server.start();
        try {
            // The body b=%zz&q=2&c is 11 bytes. b, with its bad escape, is dropped, while q still
            // gets its body value and counts two.
            assertEquals("true|11|1|null|2|true", server.call("POST", "/echo?q=1", "b=%zz&q=2&c",
                    "Content-Type", "application/x-www-form-urlencoded").body);
        } finally {
            server.stop();
        }
    }
}
