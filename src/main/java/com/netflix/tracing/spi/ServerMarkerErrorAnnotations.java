package com.netflix.tracing.spi;

import javax.annotation.Nullable;

/**
 * Same data as the parent plus ERROR_MSG, reported as an Error annotation.
 */
public class ServerMarkerErrorAnnotations extends ServerMarkerAnnotations {

    public static final String ERROR_MSG = "ERROR_MSG";

    public ServerMarkerErrorAnnotations(MarkerType markerType, @Nullable String errMsg) {
        super(markerType);
        addErrMsgToData(errMsg);
    }

    public ServerMarkerErrorAnnotations(long startTime, @Nullable String errMsg) {
        super(startTime);
        addErrMsgToData(errMsg);
    }

    @Override
    public Type getType() {
        return Type.Error;
    }

    /**
     * A null message is stored as the text "null", so ERROR_MSG is always present.
     */
    private void addErrMsgToData(String errMsg) {
        data.put(ERROR_MSG, String.valueOf(errMsg));
    }
}
