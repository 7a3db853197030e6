/*
 * Shared base for TCP pipeline clients. The constructor opens one Netty channel to the server,
 * waiting up to the configured connect timeout; subclasses supply extra channel handlers and the
 * request and reply formats. Each request is counted and given a RequestData with a new tracer,
 * then handed to internalInitiateTcpRequest to be written on the shared channel. Validity is the
 * outcome of the connect and never changes afterward; internalClose closes the channel and blocks
 * until it has closed.
 */
package com.netflix.geoclient.dao.pipeline;

import com.netflix.util.Pair;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;

abstract class TcpPipelineClientBase extends PipelineClientBase<RequestData> {

    private final Channel channel;
    private final boolean isConnected;

    protected TcpPipelineClientBase(PipelineExecutorArguments pipelineExecutorArguments, InetSocketAddress address, ClientTypes clientType,
                                    List<Pair<String, ChannelHandler>> additionalHandlers) {
        super(clientType, address);
        // The same millisecond value limits Netty's connect attempt and the constructor's wait
        // below.
        int connectTimeout = PipelineProperties.get().getConnectTimeoutMs();

        ClientBootstrap bootstrap = new ClientBootstrap(pipelineExecutorArguments.getNioClientSocketChannelFactory());
        bootstrap.setPipelineFactory(new InternalNettyFactory(pipelineExecutorArguments, this, additionalHandlers));
        // tcpNoDelay sends each small request at once instead of holding it to batch with later
        // writes.
        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setOption("keepAlive", true);
        bootstrap.setOption("connectTimeoutMillis", connectTimeout);

        // A failed connect doesn't throw; the client is just marked as invalid.
        ChannelFuture channelFuture = bootstrap.connect(address);
        // Records whether the connect future finished successfully within the timeout. The value is fixed for
        // the client's life and is what internalIsValid reports.
        isConnected = channelFuture.awaitUninterruptibly(connectTimeout, TimeUnit.MILLISECONDS) && channelFuture.isSuccess();
        // The channel is kept even when the connect failed or timed out, so internalClose can
        // still close it.
        channel = channelFuture.getChannel();
    }

    /**
     * Nothing needs releasing per request, because the channel is shared and lives until
     * internalClose.
     */
    @Override
    protected void internalCompleteRequest(RequestData requestData) {
    }

    @Override
    protected final void internalInitiateRequest(String ipAddress, ResultQueue resultQueue) {
        PipelineProperties.get().incrementCounter(this.getClientType(), CounterTypes.REQUEST_SENT);
        // Stored before the subclass writes, so the request data is in place before any bytes
        // reach the server.
        setRequestData(resultQueue, new RequestData(ipAddress, PipelineProperties.get().startNewTracer(getClientType())));
        internalInitiateTcpRequest(ipAddress, resultQueue);
    }

    protected abstract void internalInitiateTcpRequest(String ipAddress, ResultQueue resultQueue);

    protected Channel getChannel() {
        return channel;
    }

    @Override
    protected final void internalClose() throws IOException {
        if (channel != null) {
            channel.close();
            channel.getCloseFuture().awaitUninterruptibly();
        }
    }

    @Override
    protected final boolean internalIsValid() {
        return isConnected;
    }
}
