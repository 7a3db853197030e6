/*
 * Shared lifecycle for a pooled pipeline client that is also a Netty upstream handler.
 * initiateRequest may first inject a simulated failure or delay, then either reports an error for
 * a closed or invalid client or hands off to the subclass, which stores the in-flight request and
 * its ResultQueue through setRequestData. Replies, disconnects and exceptions arrive as Netty
 * events: replies mark the request successful and go to internalMessageReceived, while failures
 * close the client once and offer an error result. completeRequest detaches the queue and request,
 * stops the tracer and reports success and elapsed time to the client type's host provider.
 */
package com.netflix.geoclient.dao.pipeline;

import com.google.common.base.Preconditions;
import com.netflix.geoclient.GeoClientError;
import com.netflix.geoclient.GeoClientException;
import com.netflix.geoclient.GeoData;
import com.netflix.geoclient.dao.LatencyAwareDatagramSocket;
import com.netflix.servo.monitor.Stopwatch;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

abstract class PipelineClientBase<T extends RequestData> extends SimpleChannelUpstreamHandler
        implements PipelineClient {

    /**
     * The request in flight, set by setRequestData and cleared by completeRequest; a reply that
     * arrives while it is null is dropped.
     */
    private final AtomicReference<T> requestData = new AtomicReference<T>(null);
    /**
     * Queue that offerResult writes to; it is null between requests, and results offered then are
     * discarded.
     */
    private final AtomicReference<ResultQueue> resultQueue = new AtomicReference<ResultQueue>(null);
    private final ClientTypes clientType;
    private final InetSocketAddress serverAddress;
    /**
     * Starts true and only close flips it to false, which makes close idempotent and stops later
     * replies and exceptions from being handled.
     */
    private final AtomicBoolean isOpen = new AtomicBoolean(true);

    protected PipelineClientBase(ClientTypes clientType, InetSocketAddress serverAddress) {
        this.clientType = clientType;
        this.serverAddress = serverAddress;
    }

    @Override
    public ClientTypes getClientType() {
        return clientType;
    }

    @Override
    public InetSocketAddress getServerAddress() {
        return serverAddress;
    }

    @Override
    public final void initiateRequest(String ipAddress, ResultQueue resultQueue) {
        // A simulated failure has already been offered to the queue, so no real request is
        // started.
        if (latencyWasInjected(resultQueue)) {
            return;
        }
        if (!isValid()) {
            // short circuit further work and offer the exception response to the result queue
            GeoClientException exception = new GeoClientException(GeoClientError.CONNECT_TIMEOUT);
            try {
                // Closing makes the client unusable; an IOException from internalClose is ignored
                // because the error result below is offered either way.
                close();
            } catch (IOException ignore) {
            }
            PipelineProperties.get().incrementCounter(clientType, CounterTypes.EXCEPTION, exception);
            // The caller's queue is used directly, since setRequestData has not run for this
            // request and offerResult would have no queue.
            resultQueue.offer(new PipelineResult(this, new GeoClientException(GeoClientError.GENERIC, exception)));
        } else {
            // offerResult can only reach resultQueue after the subclass stores it through
            // setRequestData.
            internalInitiateRequest(ipAddress, resultQueue);
        }
    }

    @Override
    public final void messageReceived(ChannelHandlerContext context, MessageEvent event) throws Exception {
        // Replies that arrive after the client was closed are ignored.
        if (!isOpen.get()) {
            return;
        }
        T data = requestData.get();
        if (data != null) {
            // The flag is set before the subclass handles the reply, so completeRequest reports
            // success even if that handling later fails.
            data.setSuccess();
            internalMessageReceived(context, event, data);
        }
    }

    @Override
    public void completeRequest(PipelineExecutorArguments arguments) {
        // The queue is detached first so any late result for this request is dropped by
        // offerResult.
        resultQueue.set(null);
        // getAndSet means host stats are recorded at most once per request, even if
        // completeRequest runs twice.
        T data = requestData.getAndSet(null);
        if (data != null) {
            internalCompleteRequest(data);

            Stopwatch tracer = data.getTracer();
            if (tracer != null) {
                tracer.stop();
            }
            // For example, a reply after 40 ms records success true with 40 ms elapsed against
            // this server address.
            HostProviderStat hostProviderStat = new HostProviderStat(data.wasSuccessful(), data.getElapsed());
            HostProvider hostProvider = clientType.getHostProvider(arguments);
            hostProvider.addEndRequestStat(serverAddress, hostProviderStat);
        }
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // Closing on disconnect makes isValid false, so a later initiateRequest reports an error
        // instead of using the dead channel.
        close();
        super.channelDisconnected(ctx, e);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, ExceptionEvent event) throws Exception {
        // this could be an EXCEPTION or CONNECT_TIMEOUT or something else
        exceptionCaught(event.getCause());
    }

    /**
     * Closes the client, counts the failure by cause and offers a GENERIC error wrapping it;
     * failures on an already closed client are ignored.
     */
    protected void exceptionCaught(Throwable exception) {
        if (!isOpen.get()) {
            return;
        }
        try {
            close();
        } catch (IOException ignore) {
        }
        PipelineProperties.get().incrementCounter(clientType, CounterTypes.EXCEPTION, exception);

        // this could be an EXCEPTION or CONNECT_TIMEOUT or something else
        offerResult(new PipelineResult(this, new GeoClientException(GeoClientError.GENERIC, exception)));
    }

    @Override
    public final void close() throws IOException {
        // compareAndSet makes internalClose run at most once, whichever of close, exceptionCaught
        // or a disconnect gets there first.
        if (isOpen.compareAndSet(true, false)) {
            internalClose();
        }
    }

    @Override
    public final boolean isValid() {
        // Both the base open flag and the subclass's own check must pass.
        return isOpen.get() && internalIsValid();
    }

    protected void offerResult(PipelineResult result) {
        result = Preconditions.checkNotNull(result, "result cannot be null");
        ResultQueue localResultQueue = resultQueue.get();
        // With no request in flight the result is dropped.
        if (localResultQueue != null) {

            // translate a saas default answer into a client exception
            GeoData geoData = result.getData();
            // A default answer is counted by source, CLIENT_DEFAULT_ANSWER when default_source is
            // "client" and FACILITATOR_DEFAULT_ANSWER otherwise, then replaced by a DEFAULT_ANSWER
            // exception so the executor treats it as a failure and moves on.
            if ((geoData != null) && (geoData.isDefaultAnswer())) {
                String defaultSource = geoData.getAttributeMap().get("default_source");
                if ((defaultSource != null) && defaultSource.equals("client")) {
                    PipelineProperties.get().incrementCounter(clientType, CounterTypes.CLIENT_DEFAULT_ANSWER);
                } else {
                    PipelineProperties.get().incrementCounter(clientType, CounterTypes.FACILITATOR_DEFAULT_ANSWER);
                }
                result = new PipelineResult(this, new GeoClientException(GeoClientError.DEFAULT_ANSWER));
            }

            localResultQueue.offer(result);
        }
    }

    /**
     * Stores request and queue together; data must not be null, while a null queue makes offered
     * results be dropped.
     */
    protected void setRequestData(ResultQueue resultQueue, T data) {
        data = Preconditions.checkNotNull(data, "data cannot be null");
        requestData.set(data);
        this.resultQueue.set(resultQueue);
    }

    /**
     * Subclass hooks called by the final methods above: internalMessageReceived only on an open
     * client with a pending request, internalInitiateRequest only when valid,
     * internalCompleteRequest before stats are recorded, and internalClose at most once.
     */
    protected abstract void internalMessageReceived(ChannelHandlerContext context,
            MessageEvent event, T data) throws Exception;

    protected abstract void internalInitiateRequest(String ipAddress, ResultQueue resultQueue);

    protected abstract void internalCompleteRequest(T data);

    protected abstract void internalClose() throws IOException;

    protected abstract boolean internalIsValid();

    /**
     * @return true if a simulated failure was offered to the result queue, false otherwise
     */
    private boolean latencyWasInjected(ResultQueue resultQueue) {
        // generate an exception?
        if (PipelineProperties.get().latencyEnabled()) {
            // nextInt(100) yields 0 to 99, so a percent of 25 fails on 25 of the 100 values; 0
            // never fails and 100 always does.
            if (LatencyAwareDatagramSocket.random.nextInt(100) < PipelineProperties.get()
                    .getLatencyReadExceptionPercent()) {
                resultQueue.offer(new PipelineResult(this,
                        new GeoClientException(GeoClientError.READ_TIMEOUT,
                                new SocketTimeoutException("Simulated read exception"))));
                return true;
            }

            // generate a delay?
            int localReadDelayPercent = PipelineProperties.get().getLatencyReadDelayPercent();
            if (localReadDelayPercent > 0) {
                // The delay is a share of the read timeout, e.g. 1000 ms at 30 percent sleeps 300
                // ms; integer division turns small products to 0, e.g. 10 ms at 5 percent, and
                // then no sleep happens.
                int thisDelay = (PipelineProperties.get().getReadTimeoutMs() * localReadDelayPercent) / 100;
                if (thisDelay > 0) {
                    try {
                        Thread.sleep(thisDelay);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored and the interrupted delay is reported as
                        // a read timeout instead of starting the request.
                        Thread.currentThread().interrupt();
                        resultQueue.offer(new PipelineResult(this,
                                new GeoClientException(GeoClientError.READ_TIMEOUT,
                                        new SocketTimeoutException("Simulated read delay was interrupted"))));
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
