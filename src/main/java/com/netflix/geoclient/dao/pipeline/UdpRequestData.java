/*
 * Request state for one UDP lookup: the bound channel that carries it, how its address was
 * classified, and the exact query bytes sent, which the reply parser reuses. close releases the
 * channel once, however many times it is called.
 */
package com.netflix.geoclient.dao.pipeline;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jboss.netty.channel.Channel;

class UdpRequestData extends RequestData {
    enum IpTypes { IPV4, IPV6, IPV6_6TO4, IPV6_COMPAT_IPV4, IPV6_TEREDO };

    private final Channel channel;
    private final IpTypes ipType;
    private final byte[] queryBytes;
    private final AtomicBoolean isOpen = new AtomicBoolean(true);

    UdpRequestData(String ipAddress, Channel channel, IpTypes ipType, byte[] queryBytes) {
        super(ipAddress, PipelineProperties.get().startNewTracer(ClientTypes.UDP));
        this.channel = channel;
        this.ipType = ipType;
        this.queryBytes = queryBytes;
    }

    byte[] getQueryBytes() {
        return queryBytes;
    }

    IpTypes getIpType() {
        return ipType;
    }

    public void close() {
        // compareAndSet lets only the first of any repeated or concurrent callers close the
        // channel.
        if (isOpen.compareAndSet(true, false)) {
            channel.close();
        }
    }
}
