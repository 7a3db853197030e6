package com.netflix.server.base;

import com.google.inject.Singleton;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base health check servlet.
 * <p/>
 * Override checkHealth() to implement functional health checks.
 * Override checkHealthComprehensively() to implement complex/lengthy health checks.
 * 
 */
@Singleton
public class BaseHealthCheckServlet extends HttpServlet {
    private static final long serialVersionUID = -907194333512463189L;
    /**
     * This flag is static, so it is shared by every instance in the JVM. The first request after
     * class load always gets the comprehensive check.
     */
    private static boolean isFirstHealthCheck = true;


    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        boolean isOK;

        try {
            // The parameter must be exactly "true" to force the comprehensive check.
            if (isFirstHealthCheck || "true".equals(request.getParameter("comprehensive"))) {
                isOK = checkHealthComprehensively();
                // The flag is cleared only when the comprehensive check returns normally. If it
                // throws, the next request runs it again.
                isFirstHealthCheck = false;
            } else {
                isOK = checkHealth();
            }
        } catch (HealthException e) {
            sendError(response, e.getHttpStatus(), e);
            return;
        } catch (Exception e) {
            sendError(response, e);
            return;
        }

        // A false result gives a bare 500 with no stack trace.
        if (isOK)
            response.setStatus(HttpServletResponse.SC_OK);
        else
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    /**
     * A stubbed overridable call for a health check test.  Override this method in derived classes to perform any kind
     * of functional health check, e.g. test database connectivity.  This method will normally be invoked by
     * the default implementation of checkHealthComprehensively(), which it should be called at the start of any
     * overrides in derived classes if they wish to perform a functional health check.
     *
     * @return True if healthy, false if not.
     * @throws HealthException on unhealthy status code.
     * @throws Exception as well. In which case a 500 will be sent.
     */
    protected boolean checkHealth() throws Exception {
        InstanceInfo.InstanceStatus status = ApplicationInfoManager.getInstance().getInfo().getStatus();
        // Any status other than UP or STARTING falls through to the generic exception, which
        // becomes a 500.
        switch (status) {
            case UP:
                return true;
            case STARTING:
                throw new HealthException(HttpURLConnection.HTTP_NO_CONTENT, "Application is starting up");
        }
        throw new Exception("Application status is " + status);
    }

    /**
     * A stubbed overridable call for a more comprehensive health check test.  Override this method in derived
     * classes to perform complex or lengthy health checks before returning a response.  Implemented by default
     * to call checkHealth().
     *
     * @return True if healthy, false if not.
     */
    protected boolean checkHealthComprehensively() throws Exception {
        return checkHealth();
    }

    protected void sendError(HttpServletResponse response, Throwable t) throws IOException {
        sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t);
    }

    protected void sendError(HttpServletResponse response, int code, Throwable t) throws IOException {
        StringWriter writer = new StringWriter();
        // The full stack trace becomes the error message in the response.
        t.printStackTrace(new PrintWriter(writer));
        response.sendError(code, writer.toString());
    }

    /**
     * Lets a check choose the HTTP status sent back, instead of the default 500.
     */
    protected static class HealthException extends Exception {
        private static final long serialVersionUID = -1L;

        private int httpStatus;

        public HealthException(int status) {
            httpStatus = status;
        }

        public HealthException(int status, String msg) {
            super(msg);
            httpStatus = status;
        }

        public int getHttpStatus() {
            return httpStatus;
        }
    }
}
