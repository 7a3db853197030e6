package com.netflix.tracing.spi;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Marks the send and receive time of the client of any communication. This marks the send of a communication and can
 * either mark the start of an API call or the receive of an API call. To determine if this is the start or end of the
 * API call, it depends upon the layer at which the client is playing. For example, if a client in layer A calls a
 * client in layer B then this is the start of an API called by layer A. However, if layer B is serving this request
 * then this is the receive of the API by Layer B.  Note that, this annotation doesn't have the last context so a
 * record operation of this annotation does not always result in new span creation.
 *
 */
public class ClientMarkerAnnotations implements Annotation<Map<String, String>> {

    public static final String MARKER_TYPE_ATTR_NAME = "marker_type";
    public static final String TOTAL_TIME_ATTR_NAME = "total_client_side_time";
    private final long timeOfOccurence;

    /**
     * Returned directly by getData, so callers and subclasses can add entries to it.
     */
    protected final Map<String, String> data;

    /**
     * Records a plain marker of the given type, stamped at construction. A null type fails fast
     * with NullPointerException.
     */
    public ClientMarkerAnnotations(final ClientMarkerAnnotations.MarkerType markerType) {
        Preconditions.checkNotNull(markerType);
        timeOfOccurence = System.currentTimeMillis();
        data = new HashMap<>();
        data.put(MARKER_TYPE_ATTR_NAME, markerType.name());
    }

    /**
     * Always a ClientReceive marker. The total time is now minus sendTime in millis: sendTime 1000
     * and now 1250 give "250". A later sendTime gives a negative value.
     */
    public ClientMarkerAnnotations(final long sendTime) {
        timeOfOccurence = System.currentTimeMillis();
        data = new HashMap<>();
        data.put(MARKER_TYPE_ATTR_NAME, ClientMarkerAnnotations.MarkerType.ClientReceive.name());
        data.put(TOTAL_TIME_ATTR_NAME, String.valueOf(timeOfOccurence - sendTime));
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
        ClientSend,
        ClientReceive
    }
}
