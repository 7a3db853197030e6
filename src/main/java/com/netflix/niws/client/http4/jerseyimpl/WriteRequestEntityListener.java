package com.netflix.niws.client.http4.jerseyimpl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Callback used while writing a request entity.
 */
 public interface WriteRequestEntityListener {
    /**
     * Receives the entity size; the in-memory handler here ignores it.
     */
    public void onRequestEntitySize(long size) throws IOException;

    public OutputStream onGetOutputStream() throws IOException;
}
