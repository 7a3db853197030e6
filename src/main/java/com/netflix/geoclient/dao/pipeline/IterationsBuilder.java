/*
 * Parses a spec string into a list of Iterations. Commas split iterations, slashes split the tries
 * within one, and "=" splits a type code from its width. For example, "tcp=2/udp=1, saas=3" gives
 * [TCP 2, UDP 1] and then [SAAS 3]. A bad try is logged and skipped rather than thrown, and an
 * iteration whose tries all fail is still added with no items.
 */
package com.netflix.geoclient.dao.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.List;

class IterationsBuilder {
    private final List<Iteration> iterations;
    private static final String ITERATION_SEPARATOR = ",";
    private static final String TRY_SEPARATOR = "/";
    private static final String TYPE_WIDTH_SEPARATOR = "=";
    private static final ILog log = LogManager.getLogger(IterationsBuilder.class);

    IterationsBuilder(String spec) {
        // Only null fails here; an empty spec gives one empty iteration, because the try "" has no
        // "=" and is logged.
        spec = Preconditions.checkNotNull(spec, "spec cannot be null");

        ImmutableList.Builder<Iteration> builder = ImmutableList.builder();
        for (String iterationSpec : spec.split(ITERATION_SEPARATOR)) {
            List<IterationItem> iterationItems = Lists.newArrayList();

            for (String iterationTry : iterationSpec.trim().split(TRY_SEPARATOR)) {
                // Entries such as "tcp=2=3" or "tcp" do not split into exactly two parts and are
                // rejected.
                String[] parts = iterationTry.trim().split(TYPE_WIDTH_SEPARATOR);
                if (parts.length == 2) {
                    ClientTypes clientType = ClientTypes.findByCode(parts[0].trim());
                    if (clientType == null) {
                        log.error("Client not found: " + parts[0].trim());
                    }
                    else {
                        try {
                            // Any parsable integer is accepted, zero and negative values included.
                            int width = Integer.parseInt(parts[1].trim());
                            iterationItems.add(new IterationItem(clientType, width));
                        } catch (NumberFormatException e) {
                            log.error("Bad spec: " + spec, e);
                        }
                    }
                }
                else {
                    log.error("Bad iteration spec: " + spec);
                }
            }

            builder.add(new Iteration(iterationItems));
        }
        iterations = builder.build();
    }

    List<Iteration> getIterations() {
        return iterations;
    }
}
