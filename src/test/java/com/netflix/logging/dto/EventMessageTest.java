/*
 * Checks that a map encoded into EventMessage text decodes back to equal keys and values, typed
 * numbers and a SQL date included. It also covers separator characters inside a value and a
 * trailing backslash; an empty string value comes back as null.
 */
package com.netflix.logging.dto;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.netflix.logging.messaging.ConsumerStorageType;
import com.netflix.logging.messaging.EventAttribute;

public class EventMessageTest {

    @Test
    public void anEventMapSurvivesTheTextFormIncludingSeparatorsInValues() {
        HashMap<Object, Object> event = new HashMap<Object, Object>();
        event.put(EventAttribute.EVENT_TYPE, "PLAYBACK");
        event.put(ConsumerStorageType.DB, "PLAYBACK_LOG");
        // These characters must survive as part of the value and must not split the message into
        // extra fields.
        event.put("query", "a=1&b=~2$");
        event.put("movieId", 70001L);
        event.put("bitrate", 1750);
        event.put("ratio", 0.5d);
        event.put("started", new java.sql.Date(1234567890L));
        event.put("device", "");

        Map<?, ?> decoded = EventMessage.decodeMap(new EventMessage(event).getMessage());

        HashMap<Object, Object> expected = new HashMap<Object, Object>(event);
        // Only this entry of the expected map differs from the input, because an empty string is
        // decoded as null.
        expected.put("device", null);
        assertEquals(expected, decoded);
    }

    @Test
    public void aStringValueEndingInABackslashSurvivesTheTextForm() {
        HashMap<Object, Object> event = new HashMap<Object, Object>();
        event.put("dir", "C:\\logs\\");
        event.put("movieId", 70001L);

        assertEquals(event, EventMessage.decodeMap(new EventMessage(event).getMessage()));
    }
}
