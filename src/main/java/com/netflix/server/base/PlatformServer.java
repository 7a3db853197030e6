package com.netflix.server.base;

import java.util.Properties;

/**
 * The start of the web application, named as the listener in web.xml: BaseServer does the whole
 * start from application.properties; this application registers the diagnostic data callback.
 */
public class PlatformServer extends BaseServer {

    @Override
    protected void initialize(Properties props) {
        new DiagnosticDataRequestCallback().register();
    }
}
