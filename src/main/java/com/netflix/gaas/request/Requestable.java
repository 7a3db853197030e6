/*
 * Lets a request object send itself through a PlotClient and return image bytes.
 */
package com.netflix.gaas.request;

import com.netflix.gaas.PlotClient;

public interface Requestable {
    byte[] request(PlotClient client);
}
