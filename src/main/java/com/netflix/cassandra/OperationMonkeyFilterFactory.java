/*
 * Wraps each Astyanax operation so that, before it runs, it may sleep for a random time and may
 * fail instead of running, with both chances read from properties. attachFilter returns an
 * anonymous Operation that holds the wrapped one. Its execute method first rolls for latency, then
 * rolls for failure, and calls the wrapped execute with the same client and context only if the
 * failure roll does not throw. The four property handles are built once in the constructor and
 * read with get() on every call.
 */
package com.netflix.cassandra;

import com.netflix.astyanax.connectionpool.ConnectionContext;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.Operation;
import com.netflix.astyanax.connectionpool.OperationFilterFactory;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.config.FastProperty;

import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Monkey wrapper which can be injected into an existing Astyanax configuration
 * to add configurable latency and failure probability into the Cassandra 
 * requests.
 */
public class OperationMonkeyFilterFactory implements OperationFilterFactory {
    /**
     * Key suffixes. The constructor joins them straight onto the prefix with no separator, so the
     * caller supplies any trailing dot, as in "pool.monkey.latencyMin".
     */
    public static String PROPERTY_ERROR_PROBABILITY   = "monkey.errorProbability";
    public static String PROPERTY_MIN_LATENCY         = "monkey.latencyMin";
    public static String PROPERTY_MAX_LATENCY         = "monkey.latencyMax";
    public static String PROPERTY_LATENCY_PROBABILITY = "monkey.latencyProbability";
    
    private final FastProperty.LongProperty     minLatency;
    private final FastProperty.LongProperty     maxLatency;
    private final FastProperty.DoubleProperty   errorProbability;
    private final FastProperty.DoubleProperty   latencyProbability;

    /**
     * The defaults give a 0 to 1000 ms latency range and both probabilities 0, so until properties
     * are set the wrapper adds no delay and no failure.
     */
    public OperationMonkeyFilterFactory(String prefix) {
        minLatency           = new FastProperty.LongProperty(prefix + PROPERTY_MIN_LATENCY, 0);
        maxLatency           = new FastProperty.LongProperty(prefix + PROPERTY_MAX_LATENCY, 1000);
        errorProbability     = new FastProperty.DoubleProperty(prefix + PROPERTY_ERROR_PROBABILITY, 0);
        latencyProbability   = new FastProperty.DoubleProperty(prefix + PROPERTY_LATENCY_PROBABILITY, 0);
    }
    
    
    @Override
    public <R, CL> Operation<R, CL> attachFilter(final Operation<R, CL> operation) {
        return new Operation<R, CL>() {
            @Override
            public CL execute(R client, ConnectionContext state) throws ConnectionException {
                double p = latencyProbability.get();
                // nextDouble is in [0,1), so a p of 1 or more fires on every call, and a p of 0 or
                // less skips the roll entirely.
                if (p > 0) {
                    if (new Random().nextDouble() <= p) {
                        long _minLatency = minLatency.get();
                        // This picks uniformly between min and max. With min 100, max 500 and a
                        // draw of 0.25, it gives 100 + 0.25 * 400 = 200 ms, and the fraction is
                        // dropped by the cast before sleeping.
                        double latency = _minLatency + new Random().nextDouble()*(maxLatency.get() - _minLatency);
                        if (latency > 0) {
                            try {
                                Thread.sleep((long)latency);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag and carries on to the failure roll
                                // and the real call rather than aborting.
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }
                {
                    // An independent second roll, taken even when latency was already injected, so
                    // one call can be both delayed and failed.
                    p = errorProbability.get();
                    if (p > 0 && new Random().nextDouble() <= p) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        // Thrown after a fixed 50 ms pause, and the wrapped operation is then
                        // never executed.
                        throw new MonkeyException("Failure by monkey");
                    }
                }
                return operation.execute(client, state);
            }
    
            @Override
            public String getKeyspace() {
                // Keyspace, pinned host and row key pass through unchanged, so the pool routes the
                // wrapped call exactly as it would the original.
                return operation.getKeyspace();
            }
    
            @Override
            public Host getPinnedHost() {
                return operation.getPinnedHost();
            }
    
            @Override
            public ByteBuffer getRowKey() {
                return operation.getRowKey();
            }
        };
    }
}
