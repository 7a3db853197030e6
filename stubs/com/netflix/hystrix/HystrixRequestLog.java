/*
 * Stand-in for the outside circuit-breaker library's request log: the commands executed in the
 * current request, in the order they finished.
 */
package com.netflix.hystrix;

import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestVariable;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestVariableHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HystrixRequestLog {

    private static final HystrixRequestVariableHolder<HystrixRequestLog> CURRENT = new HystrixRequestVariableHolder<HystrixRequestLog>(
            new HystrixRequestVariable.Lifecycle<HystrixRequestLog>() {
                public HystrixRequestLog initialValue() {
                    return new HystrixRequestLog();
                }
            });

    private final ConcurrentLinkedQueue<HystrixCommand<?>> executedCommands = new ConcurrentLinkedQueue<HystrixCommand<?>>();

    /** The log of the current request; outside any request an empty log that keeps nothing. */
    public static HystrixRequestLog getCurrentRequest(HystrixConcurrencyStrategy strategy) {
        HystrixRequestLog log = CURRENT.get(strategy);
        return log != null ? log : new HystrixRequestLog();
    }

    public Collection<HystrixCommand<?>> getExecutedCommands() {
        return Collections.unmodifiableCollection(new ArrayList<HystrixCommand<?>>(executedCommands));
    }

    void addExecutedCommand(HystrixCommand<?> command) {
        executedCommands.add(command);
    }
}
