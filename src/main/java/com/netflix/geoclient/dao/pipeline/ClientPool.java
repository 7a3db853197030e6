package com.netflix.geoclient.dao.pipeline;

import com.google.common.base.Function;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class ClientPool implements Closeable {
    private final ILog log = LogManager.getLogger(getClass());
    private final KeyedObjectPool<InetSocketAddress, PipelineClient> pool;

    public ClientPool(final Function<InetSocketAddress, PipelineClient> factory, GenericKeyedObjectPool.Config poolConfig) {
        // These flags are written into the caller's config object. With them, clients whose
        // isValid is false are destroyed (closed) instead of being lent out or kept.
        poolConfig.testOnBorrow = true;
        poolConfig.testOnReturn = true;

        pool = new GenericKeyedObjectPool<InetSocketAddress, PipelineClient>(
            new KeyedPoolableObjectFactory<InetSocketAddress, PipelineClient>() {
                @Override
                public PipelineClient makeObject(InetSocketAddress address) throws Exception {
                    return factory.apply(address);
                }

                @Override
                public void destroyObject(InetSocketAddress address, PipelineClient client) throws Exception {
                    client.close();
                }

                @Override
                public boolean validateObject(InetSocketAddress address, PipelineClient client) {
                    return client.isValid();
                }

                @Override
                public void activateObject(InetSocketAddress address, PipelineClient pipelineClient) throws Exception {
                    // nothing
                }

                @Override
                public void passivateObject(InetSocketAddress address, PipelineClient pipelineClient) throws Exception {
                    // nothing
                }
            }, poolConfig
        );
    }

    /**
     * Takes a client from the pool and asks it to start a request
     *
     * @param arguments pipeline arguments
     * @param host host (SOCKET ADDRESS) to query against
     * @param requestIpAddress the ip address to GEO query
     * @param resultQueue the queue to send result to eventually
     * @return the PipelineClient being used in the request
     * @throws Exception if anything goes wrong
     */
    public PipelineClient initiateRequest(final PipelineExecutorArguments arguments, final InetSocketAddress host, String requestIpAddress, final ResultQueue resultQueue) throws Exception {
        // Clients are pooled per host address. Whether borrowing waits or fails when the pool is
        // exhausted depends on poolConfig.
        final PipelineClient client = pool.borrowObject(host);

        // The client stays borrowed for the whole asynchronous request and goes back only when its
        // result is offered.
        ResultQueue queue = new ResultQueue() {
            @Override
            public void offer(PipelineResult result) {
                try {
                    // do the original queue's bidding
                    resultQueue.offer(result);
                }
                finally {
                    // but always do the pool's bidding
                    // the pool will only take valid instances
                    client.completeRequest(arguments);
                    // completeRequest runs first because request state must be cleared before the
                    // return, even when the original queue threw.
                    try {
                        pool.returnObject(host, client);
                    }
                    catch (Exception e) {
                        // A client that cannot be returned is closed here so that it is not
                        // leaked.
                        log.error("Could not return client to the pool", e);

                        try {
                            client.close();
                        }
                        catch (IOException e1) {
                            log.error("Could not return close client", e1);
                        }
                    }
                }
            }
        };

        try {
            client.initiateRequest(requestIpAddress, queue);
        }
        catch (Exception e) {
            // A client whose request could not be started is removed from the pool and closed.
            try {
                pool.invalidateObject(host, client);
            }
            catch (Exception e1) {
                log.error("Could not invalidate client", e1);
            }
            throw e;
        }

        return client;
    }

    @Override
    public void close() throws IOException {
        try {
            pool.close();
        }
        catch (Exception e) {
            // Wrapped so that close fits the Closeable signature.
            throw new IOException(e);
        }
    }
}
