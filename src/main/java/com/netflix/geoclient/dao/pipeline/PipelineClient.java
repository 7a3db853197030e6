package com.netflix.geoclient.dao.pipeline;

import java.io.Closeable;
import java.net.InetSocketAddress;

public interface PipelineClient extends Closeable {
    /**
     * The pool checks this on borrow and on return. When it is false, the client is closed and
     * dropped instead of being reused.
     */
    boolean isValid();

    /**
     * Initiate a request to the pipeline client to do a geo query. This method
     * must be asynchronous and not wait for a result. Implementations of this class
     * must call the offer() method of the queue argument when the query is complete
     * (or completes with an error).
     *
     * @param requestIpAddress the IP to query for
     * @param queue where to report results
     */
    void initiateRequest(String requestIpAddress, ResultQueue queue);

    /**
     * Call to clean up any request state in the client. Must be called before
     * returning the client to the pool.
     *
     * @param arguments pipeline arguments
     */
    void completeRequest(PipelineExecutorArguments arguments);

    ClientTypes getClientType();
    InetSocketAddress getServerAddress();
}
