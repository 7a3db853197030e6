/*
 * Runs when a call's final response arrives. It reduces the response headers to one value per name
 * and hands them to the current request context, which takes in the bidirectional contexts the
 * server sent back.
 */
package com.netflix.niws.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.netflix.client.ClientExecuteContext;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.http.HttpClientRequest;
import com.netflix.server.context.CurrentRequestContext;

/**
 * Takes the bidirectional request contexts a server sends back in its response headers into the
 * current request context.
 */
public class BidirectionalContextUpdateListener extends AbstractClientExceutionEventListener {

    private static final ILog logger = LogManager.getLogger(BidirectionalContextUpdateListener.class);

    @Override
    public void onFinalResponseReceived(HttpClientRequest request, NFClientResponse response, ClientExecuteContext context) {
        // A missing response leaves the context untouched.
        if (response == null) {
            return;
        }
        try {
            Map<String, String> headers = new HashMap<String, String>();
            // Only the first value of each header is passed on, and a header with an empty value
            // list is dropped.
            for (Map.Entry<String, List<String>> e : response.getHeaders().entrySet()) {
                if (!e.getValue().isEmpty()) {
                    headers.put(e.getKey(), e.getValue().get(0));
                }
            }
            CurrentRequestContext.get().consumeBidirectionalContextsFromResponse(headers);
        } catch (Exception e) {
            logger.warn("Unable to read the bidirectional contexts of the response", e);
        }
    }
}
