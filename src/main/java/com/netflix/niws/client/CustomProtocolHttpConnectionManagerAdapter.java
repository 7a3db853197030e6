/*
 * Wraps another HttpConnectionManager and forwards every call to it. Each of the three
 * getConnection variants first passes the host configuration through withProtocol, so connections
 * whose scheme matches the custom protocol are opened with that protocol and its socket factory.
 * Releasing, idle cleanup and parameters go straight to the wrapped manager.
 */
package com.netflix.niws.client;

import org.apache.commons.httpclient.ConnectionPoolTimeoutException;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * A connection manager that hands its calls on to another one, but opens the connections of
 * the custom protocol's scheme (https) with that protocol, so its socket factory is used.
 */
public class CustomProtocolHttpConnectionManagerAdapter implements HttpConnectionManager {

    private final HttpConnectionManager delegate;
    private final Protocol protocol;

    public CustomProtocolHttpConnectionManagerAdapter(HttpConnectionManager delegate, Protocol protocol) {
        this.delegate = delegate;
        this.protocol = protocol;
    }

    /**
     * When the config's protocol scheme matches the custom protocol's, ignoring case, this returns
     * a copy whose host is bound to the custom protocol, leaving the caller's config unchanged. A
     * null protocol or any other scheme returns the same config as is.
     */
    private HostConfiguration withProtocol(HostConfiguration hostConfiguration) {
        if (hostConfiguration.getProtocol() != null
                && protocol.getScheme().equalsIgnoreCase(hostConfiguration.getProtocol().getScheme())) {
            HostConfiguration hc = new HostConfiguration(hostConfiguration);
            // A port below zero means none was set; for example, -1 becomes the custom protocol's
            // default port, while 8443 is kept.
            int port = hostConfiguration.getPort() < 0 ? protocol.getDefaultPort() : hostConfiguration.getPort();
            hc.setHost(hostConfiguration.getHost(), port, protocol);
            return hc;
        }
        return hostConfiguration;
    }

    @Override
    public HttpConnection getConnection(HostConfiguration hostConfiguration) {
        return delegate.getConnection(withProtocol(hostConfiguration));
    }

    /**
     * This is the deprecated variant of the interface and is forwarded the same way as the others.
     */
    @SuppressWarnings("deprecation")
    @Override
    public HttpConnection getConnection(HostConfiguration hostConfiguration, long timeout) throws org.apache.commons.httpclient.HttpException {
        return delegate.getConnection(withProtocol(hostConfiguration), timeout);
    }

    @Override
    public HttpConnection getConnectionWithTimeout(HostConfiguration hostConfiguration, long timeout) throws ConnectionPoolTimeoutException {
        return delegate.getConnectionWithTimeout(withProtocol(hostConfiguration), timeout);
    }

    @Override
    public void releaseConnection(HttpConnection conn) {
        delegate.releaseConnection(conn);
    }

    @Override
    public void closeIdleConnections(long idleTimeout) {
        delegate.closeIdleConnections(idleTimeout);
    }

    @Override
    public HttpConnectionManagerParams getParams() {
        return delegate.getParams();
    }

    @Override
    public void setParams(HttpConnectionManagerParams params) {
        delegate.setParams(params);
    }

    /**
     * Gives access to the wrapped manager, for example to reach settings the interface does not
     * expose.
     */
    public HttpConnectionManager getDelegate() {
        return delegate;
    }
}
