/*
 * Sink for one stats report: writeSettings first, then writeValue per metric, then close; the JSON
 * writer's output is only well formed in that order.
 */
package com.netflix.monitoring.plugins;

import java.io.IOException;

public interface IStatWriter {
    public void writeSettings(final String name) throws IOException;
    public void writeValue(final Metric metric) throws IOException;
    public void close() throws IOException;
}
