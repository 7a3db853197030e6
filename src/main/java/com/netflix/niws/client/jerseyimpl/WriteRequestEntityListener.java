package com.netflix.niws.client.jerseyimpl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Callback used while writing a request entity.
 */
 public interface WriteRequestEntityListener {
    /**
     * Receives the entity size before the body is written to the stream.
     */
    public void onRequestEntitySize(long size) throws IOException;

    public OutputStream onGetOutputStream() throws IOException;
}
