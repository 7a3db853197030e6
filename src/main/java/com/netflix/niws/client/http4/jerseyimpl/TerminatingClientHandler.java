/*
 * Adapts Jersey's request entity writing so that a subclass can pass a WriteRequestEntityListener,
 * and turns header values into strings through Jersey's own conversion.
 */
package com.netflix.niws.client.http4.jerseyimpl;

import java.io.IOException;
import java.io.OutputStream;

import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.RequestWriter;

/**
 * The last handler of a Jersey client chain: writes request entities through the client's
 * message body writers.
 */
public abstract class TerminatingClientHandler extends com.sun.jersey.api.client.TerminatingClientHandler {

    protected void writeRequestEntity(ClientRequest cr, final WriteRequestEntityListener listener) throws IOException {
        // Wraps the caller's listener in Jersey's writer listener and forwards both callbacks to
        // it unchanged, including the IOException each may throw.
        writeRequestEntity(cr, new RequestWriter.RequestEntityWriterListener() {
            @Override
            public void onRequestEntitySize(long size) throws IOException {
                listener.onRequestEntitySize(size);
            }

            @Override
            public OutputStream onGetOutputStream() throws IOException {
                return listener.onGetOutputStream();
            }
        });
    }

    protected String headerValueToString(Object headerValue) {
        // Uses the same conversion Jersey applies to outbound header values, so this handler's
        // header text matches Jersey's.
        return ClientRequest.getHeaderValue(headerValue);
    }
}
