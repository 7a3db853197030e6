/*
 * Sends geo lookups as UDP datagrams, binding a fresh local channel for each request and closing
 * it when the request completes. internalInitiateRequest classifies the address. IPv6 forms that
 * embed an IPv4 address are rewritten to that IPv4 address and sent in the IPv4 packet format,
 * while native IPv6 addresses use the packed IPv6 format. The query bytes and address type are
 * kept in UdpRequestData, so the reply is parsed together with the query that produced it. Reply
 * parsing failures become GENERIC error results.
 */
package com.netflix.geoclient.dao.pipeline;

import com.google.common.net.InetAddresses;
import com.netflix.geoclient.GeoClientError;
import com.netflix.geoclient.GeoClientException;
import com.netflix.geoclient.GeoData;
import com.netflix.geoclient.GeoDataImpl;
import com.netflix.geoclient.dao.AkaData;
import com.netflix.geoclient.dao.AkaDataPacked;
import com.netflix.geoclient.dao.GeoClientDaoUdpImpl;
import com.netflix.geoclient.utils.InetAddressUtils;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.servo.monitor.DynamicCounter;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;

import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.buffer.BigEndianHeapChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.FixedReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.MessageEvent;

public class UdpPipelineClient extends PipelineClientBase<UdpRequestData>{
    private final ILog log = LogManager.getLogger(getClass());

    /**
     * Reused to bind one channel per request; binding to port 0 lets the OS pick a free local port
     * each time.
     */
    private final ConnectionlessBootstrap bootstrap;
    /**
     * The server address every datagram is written to; channels are bound, not connected, so the
     * destination is given on each write.
     */
    private final InetSocketAddress address;

    public UdpPipelineClient(PipelineExecutorArguments pipelineExecutorArguments, InetSocketAddress address) {
        super(ClientTypes.UDP, address);

        this.address = address;
        this.bootstrap = new ConnectionlessBootstrap(pipelineExecutorArguments.getNioDatagramChannelFactory());
        this.bootstrap.setPipelineFactory(new InternalNettyFactory(pipelineExecutorArguments, this));
        // A fixed predictor gives each datagram read a buffer of BUFFER_SZ bytes, instead of a
        // size guessed from earlier reads.
        this.bootstrap.setOption("receiveBufferSizePredictorFactory", new FixedReceiveBufferSizePredictorFactory(GeoClientDaoUdpImpl.BUFFER_SZ));
        this.bootstrap.setOption("localAddress", new InetSocketAddress(0));
    }

    @Override
    protected void internalInitiateRequest(String ipAddress, ResultQueue resultQueue) {
        PipelineProperties.get().incrementCounter(ClientTypes.UDP, CounterTypes.REQUEST_SENT);
        // IPV4 remains the type for IPv4 input, and also when an IPv6-looking string cannot be
        // turned into an Inet6Address; in that case the original string goes to buildIpv4.
        UdpRequestData.IpTypes ipType = UdpRequestData.IpTypes.IPV4;
        boolean isIpv6 = false;
        if (InetAddressUtils.isIPv6Address(ipAddress)) {
            Inet6Address inet6Address = InetAddressUtils.getInet6Address(ipAddress);
            if (inet6Address != null) {
                if (InetAddresses.is6to4Address(inet6Address)) {
                    ipType = UdpRequestData.IpTypes.IPV6_6TO4;
                    ipAddress = InetAddresses.get6to4IPv4Address(inet6Address).getHostAddress();
                    DynamicCounter.increment("geoclient: ipv6: 6to4");
                } else if (InetAddresses.isCompatIPv4Address(inet6Address)) {
                    ipType = UdpRequestData.IpTypes.IPV6_COMPAT_IPV4;
                    ipAddress = InetAddresses.getCompatIPv4Address(inet6Address).getHostAddress();
                    DynamicCounter.increment("geoclient: ipv6: compat ipv4");
                } else if (InetAddresses.isTeredoAddress(inet6Address)) {
                    ipType = UdpRequestData.IpTypes.IPV6_TEREDO;
                    ipAddress = InetAddresses.getTeredoInfo(inet6Address).getClient().getHostAddress();
                    DynamicCounter.increment("geoclient: ipv6: teredo");
                } else {
                    ipType = UdpRequestData.IpTypes.IPV6;
                    // Only native IPv6 addresses set this flag; the three embedded forms go to the
                    // IPv4 format with their extracted address.
                    isIpv6 = true;
                    DynamicCounter.increment("geoclient: ipv6: standard");
                }
            }
        }

        byte queryBytes[];
        if (isIpv6) {
            AkaDataPacked akaDataPacked = buildIpv6(ipAddress);
            queryBytes = akaDataPacked.d;
        } else {
            GeoClientDaoUdpImpl.HeaderData headerData = buildIpv4(ipAddress);
            queryBytes = headerData.getBytes();
        }

        // Each request gets its own channel; UdpRequestData owns it and closes it either on
        // completion or in the failure path below.
        Channel channel = bootstrap.bind();
        // The request data is built with the possibly rewritten address, so for embedded forms the
        // GeoData is built for the extracted IPv4 address.
        UdpRequestData data = new UdpRequestData(ipAddress, channel, ipType, queryBytes);
        try {
            setRequestData(resultQueue, data);

            BigEndianHeapChannelBuffer buffer = new BigEndianHeapChannelBuffer(queryBytes);
            channel.write(buffer, address);
        } catch (Exception e) {
            // The channel is released immediately because no reply will come for this request;
            // close runs only once, so a later internalCompleteRequest does no harm.
            data.close();
            resultQueue.offer(new PipelineResult(this, new GeoClientException(GeoClientError.GENERIC, e)));
        }
    }

    @Override
    protected void internalMessageReceived(ChannelHandlerContext ctx, MessageEvent e, UdpRequestData requestData) throws Exception {
        PipelineProperties.get().incrementCounter(ClientTypes.UDP, CounterTypes.SUCCESSFUL_RESPONSE);
        try {
            // All readable bytes are copied, so the parsers work on a plain array holding the
            // whole datagram.
            ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
            byte bytes[] = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            GeoData data;
            // Only the native IPv6 type uses the packed format; 6to4, compat and Teredo requests
            // were sent in the IPv4 format and are parsed that way.
            if (requestData.getIpType() == UdpRequestData.IpTypes.IPV6) {
                 data = parseIpv6(requestData, bytes);
            } else {
                 data = parseIpv4(requestData, bytes);
            }
            offerResult(new PipelineResult(this, data));
        } catch (Exception ex) {
            offerResult(new PipelineResult(this, new GeoClientException(GeoClientError.GENERIC, ex)));
        }
    }

    /**
     * Closing here frees each request's bound port; internalClose does not do this.
     */
    @Override
    protected void internalCompleteRequest(UdpRequestData requestData) {
        if (requestData != null) {
            requestData.close();
        }
    }

    private AkaDataPacked buildIpv6(String ipAddress) {
        //The length of the query is 8 bytes plus the length of the address string.
        byte[] qbuf = new byte[AkaDataPacked.HEADER_SZ + ipAddress.length()];
        AkaDataPacked query = new AkaDataPacked(qbuf);
        query.setVersion(AkaData.VERSION);
        query.setFlags((byte) 0);
        // The query id is random in the range 0 to 131071, since 1 << 17 is 131072 and Math.random
        // returns less than 1.0.
        query.setQuery((int) (Math.random() * (double) (1 << 17)));
        // Example: "2001:db8::1" has 11 characters, so the packet is HEADER_SZ + 11 bytes long.
        query.setLength(qbuf.length);
        query.setIPAddr(ipAddress);
        return query;
    }

    private GeoClientDaoUdpImpl.HeaderData buildIpv4(String ipAddress) {
        byte addressBytes[] = GeoClientDaoUdpImpl.textToNumericFormatV4(ipAddress);
        // Unparseable input is not rejected: it is counted, logged and replaced by the loopback
        // address, so the query is still sent.
        if (addressBytes == null) {
            DynamicCounter.increment("geoclient: illegal addr");
            log.warn("Illegal ipaddress: " + ipAddress + " defaulting to 127.0.0.1");
            addressBytes = GeoClientDaoUdpImpl.textToNumericFormatV4("127.0.0.1");
        }
        // A new HEADER_SZ array is passed for the header, with the address bytes from the parse
        // above.
        return new GeoClientDaoUdpImpl.HeaderData(new byte[GeoClientDaoUdpImpl.HEADER_SZ], addressBytes);
    }


    private GeoData parseIpv6(UdpRequestData requestData, byte[] bytes) throws GeoClientException {
        // The bytes sent for this request are wrapped again, so the parser receives the query that
        // produced this reply.
        AkaDataPacked akaDataPacked = new AkaDataPacked(requestData.getQueryBytes());
        String[][] strings = AkaData.parse_data(bytes, bytes.length, akaDataPacked);
        String rawResponse = GeoClientDaoUdpImpl.parseIpv6Data(strings);
        // Need to put the ip information into raw response and parse later on.
        rawResponse += "\tnf_ip_type=" + requestData.getIpType();
        // Each field is added with a leading tab, so it joins the tab-separated fields built
        // above.
        rawResponse += "\tnf_ip_provider=akamai";
        return GeoDataImpl.buildFromRawResponse(requestData.getIpAddress(), rawResponse);
    }

    private GeoData parseIpv4(UdpRequestData requestData, byte[] bytes) throws GeoClientException {
        GeoClientDaoUdpImpl.HeaderData headerData = new GeoClientDaoUdpImpl.HeaderData(requestData.getQueryBytes(), null);
        String rawResponse = GeoClientDaoUdpImpl.parseIpv4Data(bytes, bytes.length, headerData);
        return GeoDataImpl.buildFromRawResponse(requestData.getIpAddress(), rawResponse);
    }

    @Override
    protected void internalClose() throws IOException {
        // Let the individual channels close themselves and do nothing.
    }

    @Override
    protected boolean internalIsValid() {
        // Always reported valid, because there is no long-lived connection whose loss would make
        // this client unusable.
        return true;
    }
}
