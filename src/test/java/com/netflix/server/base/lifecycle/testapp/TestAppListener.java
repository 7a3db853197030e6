package com.netflix.server.base.lifecycle.testapp;

import com.google.inject.Singleton;
import com.google.inject.servlet.ServletModule;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.server.base.lifecycle.BaseServerLifecycleListener;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The application's listener, found by the classpath scan.
 */
@AutoBindSingleton
public class TestAppListener extends BaseServerLifecycleListener {

    public TestAppListener() {
        super("lifecycle-test", "lifecycletest", "1.2");
    }

    @Singleton
    public static class HelloServlet extends HttpServlet {
        private final Greeter greeter;

        @Inject
        public HelloServlet(Greeter greeter) {
            this.greeter = greeter;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print(greeter.greeting());
        }
    }

    @Override
    protected ServletModule getServletModule() {
        return new ServletModule() {
            @Override
            protected void configureServlets() {
                serve("/hello").with(HelloServlet.class);
            }
        };
    }
}
