/*
 * Sends geo lookups over a line-based TCP protocol: each request is the address followed by CRLF,
 * and each CRLF-terminated reply line is parsed into a GeoData result. A delimiter decoder splits
 * frames before internalMessageReceived sees them, so each call handles one reply line. Every
 * reply is offered as a result, either as data or as an error.
 */
package com.netflix.geoclient.dao.pipeline;

import com.google.common.collect.Lists;
import com.netflix.geoclient.GeoClientError;
import com.netflix.geoclient.GeoClientException;
import com.netflix.geoclient.GeoData;
import com.netflix.geoclient.GeoDataImpl;
import com.netflix.util.Pair;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.List;

import org.jboss.netty.buffer.BigEndianHeapChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;

public class TcpPipelineClient extends TcpPipelineClientBase {

    public TcpPipelineClient(PipelineExecutorArguments pipelineExecutorArguments, InetSocketAddress address) {
        super(pipelineExecutorArguments, address, ClientTypes.TCP, makeHandlerList());
    }

    private static List<Pair<String, ChannelHandler>> makeHandlerList() {
        List<Pair<String, ChannelHandler>> handlers = Lists.newArrayList();
        // The decoder rejects a frame longer than 1024 bytes that has no CRLF, and by default it
        // strips the delimiter from each frame.
        DelimiterBasedFrameDecoder delimiterBasedFrameDecoder = new DelimiterBasedFrameDecoder(1024, ChannelBuffers.wrappedBuffer(new byte[] {'\r', '\n'}));
        handlers.add(new Pair("decoder", delimiterBasedFrameDecoder));
        return handlers;
    }

    @Override
    protected void internalInitiateTcpRequest(String ipAddress, ResultQueue resultQueue) {
        String message = ipAddress + "\r\n";
        // String.getBytes uses the platform default charset, the same charset used to decode
        // replies below.
        this.getChannel().write(new BigEndianHeapChannelBuffer(message.getBytes()));
    }

    @Override
    protected void internalMessageReceived(ChannelHandlerContext ctx, MessageEvent e, RequestData requestData) throws Exception {
        // The counter is incremented before parsing, so a line that later fails to parse is still
        // counted here.
        PipelineProperties.get().incrementCounter(ClientTypes.TCP, CounterTypes.SUCCESSFUL_RESPONSE);
        ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
        String rawResponse = buffer.toString(Charset.defaultCharset());

        try {
            // The inner catch passes parser errors through unchanged; the outer catch wraps any
            // other exception from parsing or from offering the result as a GENERIC error.
            try {
                GeoData data = GeoDataImpl.buildFromRawResponse(requestData.getIpAddress(), rawResponse);
                offerResult(new PipelineResult(this, data));
            } catch (GeoClientException ex) {
                offerResult(new PipelineResult(this, ex));
            }
        } catch (Exception ex) {
            offerResult(new PipelineResult(this, new GeoClientException(GeoClientError.GENERIC, ex)));
        }
    }
}
