/*
 * Picks a server address for each request and receives start and end statistics for that address.
 */
package com.netflix.geoclient.dao.pipeline;

import java.net.InetSocketAddress;

public interface HostProvider {
    InetSocketAddress getHost();
    void addStartRequestStat(InetSocketAddress address);
    void addEndRequestStat(InetSocketAddress address, HostProviderStat stat);
}
