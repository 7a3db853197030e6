package com.netflix.geoclient.dao.pipeline;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.netflix.util.Pair;

import java.util.List;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

/**
 * This class codifies the pipeline used in Netty for UDP and TCP connections. It performs the following:
 * <ul>
 *     <li>Read timeouts</li>
 *     <li>Hand off the read data to the client</li>
 * </ul>
 * The received data is immediately handed off to the client and is never buffered. It is the client's
 * responsibility to assemble as necessary. This allows clients to work with UDP and TCP in a similar fashion.
 */
class InternalNettyFactory implements ChannelPipelineFactory {
    private final PipelineExecutorArguments pipelineExecutorArguments;
    private final PipelineClientBase<?> pipelineClientBase;
    private final List<Pair<String, ChannelHandler>> handlers;

    private static final String READ_TIMEOUT_HANDLER = "timeout";
    private static final String MAIN_HANDLER = "handler";

    InternalNettyFactory(PipelineExecutorArguments pipelineExecutorArguments, PipelineClientBase<?> pipelineClientBase) {
        this(pipelineExecutorArguments, pipelineClientBase, Lists.<Pair<String, ChannelHandler>>newArrayList());
    }

    InternalNettyFactory(PipelineExecutorArguments pipelineExecutorArguments, PipelineClientBase<?> pipelineClientBase, List<Pair<String, ChannelHandler>> handlers) {
        this.pipelineExecutorArguments = pipelineExecutorArguments;
        this.pipelineClientBase = pipelineClientBase;
        // Copied, so later changes to the caller's list do not alter new pipelines. Every pipeline
        // reuses the same handler instances, so they must work across channels.
        this.handlers = ImmutableList.copyOf(handlers);
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();

        // A new timeout handler is made per pipeline because it keeps per-channel state. It comes
        // first, so it sees reads and write completions before the other handlers.
        pipeline.addLast(READ_TIMEOUT_HANDLER, new InternalReadTimeoutHandler(pipelineExecutorArguments.getReadTimeoutExecutor()));

        for (Pair<String, ChannelHandler> handlerPair : handlers) {
            pipeline.addLast(handlerPair.first(), handlerPair.second());
        }

        // The client is last, so it receives data after any extra handlers have processed it.
        pipeline.addLast(MAIN_HANDLER, pipelineClientBase);

        return pipeline;
    }
}
