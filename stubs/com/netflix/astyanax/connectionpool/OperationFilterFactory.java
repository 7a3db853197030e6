/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): wraps every operation before it runs.
 */
package com.netflix.astyanax.connectionpool;

public interface OperationFilterFactory {
    <R, CL> Operation<R, CL> attachFilter(Operation<R, CL> operation);
}
