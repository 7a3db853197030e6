package com.netflix.server.base;

import java.util.Properties;

/**
 * The start of the web application, named as the listener in web.xml: BaseServer does the whole
 * start from application.properties, and this application adds nothing of its own.
 */
public class PlatformServer extends BaseServer {

    @Override
    protected void initialize(Properties props) {
    }
}
