/*
 * Presents the commands that Hystrix logged for the current request as NFDependencyCommand
 * objects. All callers share one stateless instance, and the request scoping comes from the
 * Hystrix lookup made on each getExecutedCommands call.
 */
package com.netflix.platform.dependencycommand;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixRequestLog;
import com.netflix.nfhystrix.plugins.NFHystrixConcurrencyDefaultStrategy;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class NFDependencyCommandRequestLog {

    private static NFDependencyCommandRequestLog INSTANCE = new NFDependencyCommandRequestLog();

    /**
     * Retrieve the shared request log; executed commands are read from the
     * current {@link HystrixRequestLog}.
     * 
     * @return the shared {@link NFDependencyCommandRequestLog} instance
     */
    public static NFDependencyCommandRequestLog getCurrentRequest() {
        return INSTANCE;
    }

    public Collection<NFDependencyCommand<?>> getExecutedCommands() {
        List<NFDependencyCommand<?>> wrapped = new ArrayList<NFDependencyCommand<?>>();
        // The log is looked up through the NF concurrency strategy each time, so every call builds
        // a fresh list for the request now in scope.
        for(HystrixCommand<?> command: HystrixRequestLog.getCurrentRequest(NFHystrixConcurrencyDefaultStrategy.getInstance()).getExecutedCommands()) {
            // The wrappers are for inspection only, because run always throws
            // IllegalStateException.
            wrapped.add(new NFDependencyCommand(command) {
                @Override
                protected Object run() throws NFDependencyException {
                    throw new IllegalStateException("This command has already been executed.");
                }
            });
        }
        // Callers get a read-only view; add or remove throws UnsupportedOperationException.
        return Collections.unmodifiableCollection(wrapped);
    }
}
