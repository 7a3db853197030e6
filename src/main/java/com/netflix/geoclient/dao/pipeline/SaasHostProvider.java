/*
 * Resolves the single SaaS endpoint from the configured URL each time getHost is called, and
 * ignores request statistics.
 */
package com.netflix.geoclient.dao.pipeline;

import com.netflix.geoclient.dao.GeoClientDaoSaaSImpl;
import com.netflix.governator.guice.lazy.LazySingleton;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;

@LazySingleton
public class SaasHostProvider implements HostProvider {

    public SaasHostProvider() {
    }

    public InetSocketAddress getHost() {
        URI uri;
        try {
            uri = new URI(GeoClientDaoSaaSImpl.PROP_URL.get());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        int port = uri.getPort() > 0 ? uri.getPort() : 80;
        return new InetSocketAddress(uri.getHost(), port);
    }

    public void addStartRequestStat(InetSocketAddress host) {
        // Ignore for now.
    }

    public void addEndRequestStat(InetSocketAddress host, HostProviderStat stat) {

    }
}
