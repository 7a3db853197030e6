package com.netflix.tracing.spi;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Marks the receive and send time of the server when it receives a request from some other node.
 * Note that, this annotation doesn't have the last context so a
 * record operation of this annotation does not always result in new span creation.
 *
 */
public class ServerMarkerAnnotations implements Annotation<Map<String, String>> {

    public static final String MARKER_TYPE_ATTR_NAME = "marker_type";
    public static final String TOTAL_TIME_ATTR_NAME = "total_server_side_time";
    private final long timeOfOccurence;

    protected final Map<String, String> data;

    /**
     * A null type fails fast with NullPointerException. The time is taken at construction.
     */
    public ServerMarkerAnnotations(final ServerMarkerAnnotations.MarkerType markerType) {
        Preconditions.checkNotNull(markerType);
        timeOfOccurence = System.currentTimeMillis();
        data = new HashMap<>();
        data.put(MARKER_TYPE_ATTR_NAME, markerType.name());
    }

    /**
     * Always a ServerSend marker. The total time is now minus startTime in millis: startTime 5000
     * and now 5040 give "40". A later startTime gives a negative value.
     */
    public ServerMarkerAnnotations(final long startTime) {
        timeOfOccurence = System.currentTimeMillis();
        data = new HashMap<>();
        data.put(MARKER_TYPE_ATTR_NAME, MarkerType.ServerSend.name());
        data.put(TOTAL_TIME_ATTR_NAME, String.valueOf(timeOfOccurence - startTime));
    }

    @Override
    public Type getType() {
        return Type.Text;
    }

    @Override
    public Map<String, String> getData() {
        return data;
    }

    @Override
    public long getTimeOfOccurrence() {
        return timeOfOccurence;
    }

    public enum MarkerType {
        ServerRecieve,
        ServerSend
    }
}
