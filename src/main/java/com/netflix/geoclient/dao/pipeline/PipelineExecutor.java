/*
 * Resolves an IP address to geo data by running the iterations built from the pipeline spec in
 * order; each iteration fans requests out to pooled clients of one or more types and waits on one
 * shared queue for their results. The first iteration yielding a result without an exception ends
 * the search; otherwise the last failure is thrown, or NO_SERVERS_AVAILABLE if no iteration
 * produced any result. One ClientPool per client type is built in the constructor and closed,
 * together with the shared arguments, in close.
 */
package com.netflix.geoclient.dao.pipeline;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Queues;
import com.google.inject.Inject;
import com.netflix.geoclient.GeoClientError;
import com.netflix.geoclient.GeoClientException;
import com.netflix.geoclient.GeoData;
import com.netflix.governator.guice.lazy.LazySingleton;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

@LazySingleton
public class PipelineExecutor
        implements Closeable {

    private final ILog log = LogManager.getLogger(getClass());

    private final Map<ClientTypes, ClientPool> clientPools;
    private final PipelineExecutorArguments pipelineExecutorArguments;
    /**
     * When true, getFromIteration waits for every expected result instead of returning the first
     * success; only the test constructor can set it.
     */
    private final boolean pullAllResults;

    @Inject
    public PipelineExecutor(PipelineExecutorArguments pipelineExecutorArguments) {
        this(pipelineExecutorArguments, false);
    }

    @VisibleForTesting
    PipelineExecutor(PipelineExecutorArguments pipelineExecutorArguments, boolean pullAllResults) {
        this.pipelineExecutorArguments = pipelineExecutorArguments;
        this.pullAllResults = pullAllResults;
        ImmutableMap.Builder<ClientTypes, ClientPool> builder = ImmutableMap.builder();
        // Every client type gets a pool, whether or not the current spec uses it.
        for (ClientTypes clientType : ClientTypes.values()) {
            ClientPool pool = new ClientPool(clientType.getFactory(pipelineExecutorArguments),
                    pipelineExecutorArguments.getPoolConfig());
            builder.put(clientType, pool);
        }
        clientPools = builder.build();
    }

    @Override
    @PreDestroy
    public void close() throws IOException {
        // The pools are built from the arguments, so they are closed before the arguments shut
        // down the shared thread pool.
        for (ClientPool pool : clientPools.values()) {
            pool.close();
        }
        pipelineExecutorArguments.close();
    }

    public GeoData requestGeoData(String ipAddress) throws GeoClientException {
        // The spec is read again on each call, so a changed property applies to the next lookup.
        IterationsBuilder iterationsBuilder = new IterationsBuilder(PipelineProperties.get().getPipelineSpec());
        List<Iteration> iterations = iterationsBuilder.getIterations();
        PipelineResult result = null;
        for (Iteration iteration : iterations) {
            result = getFromIteration(iteration, ipAddress);
            // A null result or an exception moves on to the next iteration.
            if ((result != null) && !result.hasException()) {
                break;
            }
        }

        if (result != null) {
            if (result.hasException()) {
                throw result.getException();
            } else {
                return result.getData();
            }
        } else {
            // Reached when no iteration produced any result, including when the spec yields no
            // iterations.
            throw new GeoClientException(GeoClientError.NO_SERVERS_AVAILABLE);
        }
    }

    @VisibleForTesting
    protected ResultQueue newResultQueue(final BlockingQueue<PipelineResult> queue) {
        return new ResultQueue() {
            @Override
            public void offer(PipelineResult result) {
                queue.offer(result);
            }
        };
    }

    // returns the successful result if one was found, otherwise the last failure,
    // or null if no request could be started
    private PipelineResult getFromIteration(Iteration iteration, String ipAddress) {
        PipelineResult successResult = null;
        PipelineResult result = null;
        try {
            LinkedBlockingQueue<PipelineResult> queue = Queues.newLinkedBlockingQueue();
            ResultQueue resultQueue = newResultQueue(queue);

            // in case some fail in initiateRequest(), this determines how many we can reasonably expect will return something
            int expectedResultQty = 0;

            for (IterationItem iterationItem : iteration) {
                ClientPool pool = clientPools.get(iterationItem.getClientType());
                HostProvider hostProvider = iterationItem.getClientType().getHostProvider(pipelineExecutorArguments);
                for (int i = 0; i < iterationItem.getWidth(); ++i) {
                    PipelineClient client = null;
                    // Each slot of the width asks the host provider for a host, so a width of 3
                    // starts three requests.
                    InetSocketAddress host = hostProvider.getHost();
                    try {
                        client = pool.initiateRequest(pipelineExecutorArguments, host, ipAddress, resultQueue);
                        ++expectedResultQty;
                    } catch (Exception e) {
                        // log exception to the result queue as it likely hasn't been able to stick a result there yet
                        resultQueue.offer(new PipelineResult(client, new GeoClientException(GeoClientError.GENERIC, e)));
                        // The failure was offered just above, so it still counts as one expected
                        // result and the poll loop takes it off the queue.
                        ++expectedResultQty;
                    }
                }
            }

            // Each poll waits up to the queue read timeout on its own, so three expected results
            // can wait up to three timeouts; the first empty poll becomes a READ_TIMEOUT and ends
            // the wait.
            while (expectedResultQty-- > 0) {
                result = queue.poll(PipelineProperties.get().getQueueReadTimeoutMs(), TimeUnit.MILLISECONDS);
                if (result == null) {
                    result = new PipelineResult(null, new GeoClientException(GeoClientError.READ_TIMEOUT));
                    break;
                }
                if (result.hasException()) {
                    log.debugf("Exception during request: %s", result.getException());
                } else {
                    // With pullAllResults set, the loop keeps draining and the last success seen
                    // is kept.
                    successResult = result;
                    if (!pullAllResults) {
                        return successResult;
                    }
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see it.
            Thread.currentThread().interrupt();
            result = new PipelineResult(null, new GeoClientException(GeoClientError.GENERIC, e));
        } catch (Exception e) {
            result = new PipelineResult(null, new GeoClientException(GeoClientError.GENERIC, e));
        }
        // A success wins over any failure; null comes back only when nothing was expected.
        return successResult != null ? successResult : result;
    }
}
