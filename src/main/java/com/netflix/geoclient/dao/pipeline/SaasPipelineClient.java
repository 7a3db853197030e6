/*
 * Sends geo lookups as HTTP GET requests over the TCP pipeline and turns the responses into
 * GeoData results. The constructor gives the base class an HTTP codec and content decompressor,
 * and reads the Host header value from the configured SaaS URL once. Each request writes one GET
 * with the address as a query parameter. Each response becomes either a GENERIC error result or
 * parsed data offered as a result.
 */
package com.netflix.geoclient.dao.pipeline;

import com.google.common.collect.Lists;
import com.netflix.geoclient.GeoClientError;
import com.netflix.geoclient.GeoClientException;
import com.netflix.geoclient.GeoData;
import com.netflix.geoclient.GeoDataImpl;
import com.netflix.geoclient.dao.GeoClientDaoSaaSImpl;
import com.netflix.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpClientCodec;
import org.jboss.netty.handler.codec.http.HttpContentDecompressor;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class SaasPipelineClient extends TcpPipelineClientBase {
    private final String host;

    public SaasPipelineClient(PipelineExecutorArguments pipelineExecutorArguments, InetSocketAddress address) {
        super(pipelineExecutorArguments, address, ClientTypes.SAAS, makeHandlerList());

        URI uri;
        try {
            uri = new URI(GeoClientDaoSaaSImpl.PROP_URL.get());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        // Read once here, unlike SaasHostProvider, which parses the URL again on every getHost
        // call.
        this.host = uri.getHost();
    }

    private static List<Pair<String, ChannelHandler>> makeHandlerList() {
        List<Pair<String, ChannelHandler>> handlers = Lists.newArrayList();
        // The codec turns requests into HTTP bytes and responses into HttpResponse objects; the
        // inflater undoes gzip or deflate content encoding so that getContent yields plain text.
        handlers.add(new Pair("codec", new HttpClientCodec()));
        handlers.add(new Pair("inflater", new HttpContentDecompressor()));
        return handlers;
    }

    @Override
    protected void internalInitiateTcpRequest(String ipAddress, ResultQueue resultQueue) {
        String encodedIpAddress;
        try {
            // Encode so the address can't alter the request line.
            encodedIpAddress = URLEncoder.encode(String.valueOf(ipAddress), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The JVM is required to support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        // Example: "2001:db8::1" encodes to "2001%3Adb8%3A%3A1", giving
        // "/?ipaddress=2001%3Adb8%3A%3A1"; a null address becomes the text "null".
        String uri = "/?ipaddress=" + encodedIpAddress;
        HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri);
        request.setHeader("User-Agent", "Jakarta Commons-HttpClient/3.1 (Netty)");
        // The Host header comes from the configured URL, not from the socket address the channel
        // connected to.
        request.setHeader("Host", host);
        this.getChannel().write(request);
    }

    @Override
    protected void internalMessageReceived(ChannelHandlerContext ctx, MessageEvent e, RequestData requestData) throws Exception {
        HttpResponse response = (HttpResponse) e.getMessage();
        // A status other than 200 OK carries an error body, not geo data.
        if (response.getStatus().getCode() != HttpResponseStatus.OK.getCode()) {
            GeoClientException exception = new GeoClientException(GeoClientError.GENERIC);
            PipelineProperties.get().incrementCounter(ClientTypes.SAAS, CounterTypes.EXCEPTION, exception);
            offerResult(new PipelineResult(this, exception));
            return;
        }
        // Counted once per 200 response, before parsing, so parse failures still count as
        // successful responses.
        PipelineProperties.get().incrementCounter(ClientTypes.SAAS, CounterTypes.SUCCESSFUL_RESPONSE);
        ChannelBuffer buffer = response.getContent();
        // The body is decoded with the platform default charset; a body such as "a=1&b=2" reaches
        // the parser as "a=1<tab>b=2". Exceptions thrown by the parser are not caught in this
        // method, so no result is offered for them here.
        String rawResponse = buffer.toString(Charset.defaultCharset());

        // The response fields are separated by '&'; turn them into the tab-separated form the parser expects.
        GeoData data = GeoDataImpl.buildFromRawResponse(requestData.getIpAddress(), rawResponse.replace('&', '\t'));
        offerResult(new PipelineResult(this, data));
    }
}
