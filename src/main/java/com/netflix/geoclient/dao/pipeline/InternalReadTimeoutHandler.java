/*
 * Arms a read timeout each time a write completes and disarms it when a message arrives, the
 * channel closes or an exception passes through. If the timeout fires while still armed, it raises
 * a ReadTimeoutException in the pipeline. The single AtomicReference holds the armed task. The
 * getAndSet in cancelTimeout makes sure that only one of a response and a timeout wins, so a late
 * timer never raises an error after a reply.
 */
package com.netflix.geoclient.dao.pipeline;

import java.util.concurrent.atomic.AtomicReference;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.handler.timeout.ReadTimeoutException;

/**
 * The read timeout handler is used to track read timeouts on the channel
 */
class InternalReadTimeoutHandler extends SimpleChannelUpstreamHandler
{
    /**
     * Holds at most one pending task; null means nothing is armed.
     */
    private final AtomicReference<ReadTimeoutTask> timeout = new AtomicReference<ReadTimeoutTask>();
    private final ReadTimeoutExecutor readTimeoutExecutor;

    InternalReadTimeoutHandler(ReadTimeoutExecutor readTimeoutExecutor)
    {
        this.readTimeoutExecutor = readTimeoutExecutor;
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        cancelTimeout();
    }

    @Override
    public void writeComplete(final ChannelHandlerContext context, WriteCompletionEvent event) throws Exception {
        // Schedule a timeout.
        cancelTimeout();

        ReadTimeoutTask task = new ReadTimeoutTask() {
            @Override
            public void timedOut() {
                // If a reply or close has already disarmed this task, cancelTimeout returns false
                // and the timeout does nothing.
                if ( cancelTimeout() )
                {
                    Channels.fireExceptionCaught(context, new ReadTimeoutException());
                }
            }
        };
        readTimeoutExecutor.add(task);

        timeout.set(task);

        context.sendUpstream(event);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // Disarms the timer before passing the error on, so one failure cannot be followed by a
        // second timeout exception.
        cancelTimeout();
        super.exceptionCaught(ctx, e);
    }

    @Override
    public void messageReceived(ChannelHandlerContext context, MessageEvent event)
            throws Exception
    {
        // Any data arriving, even part of a TCP response, cancels the pending timeout.
        cancelTimeout();
        context.sendUpstream(event);
    }

    /**
     * Cancels the timeout task
     *
     * @return true if the cancel was performed (false if the task has already been cancelled)
     */
    private boolean cancelTimeout() {
        ReadTimeoutTask task = timeout.getAndSet(null);
        if ( task != null )
        {
            readTimeoutExecutor.remove(task);
            return true;
        }
        return false;
    }
}
