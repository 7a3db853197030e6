/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): the result of an executed operation.
 */
package com.netflix.astyanax.connectionpool;

public class OperationResult<R> {
    private final R result;
    private final Host host;
    private final long latency;

    public OperationResult(R result, Host host, long latency) {
        this.result = result;
        this.host = host;
        this.latency = latency;
    }

    public R getResult() {
        return result;
    }

    public Host getHost() {
        return host;
    }

    public long getLatency() {
        return latency;
    }
}
