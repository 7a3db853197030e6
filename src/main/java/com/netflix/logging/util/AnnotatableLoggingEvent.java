/*
 * Holds an event name, a target table, a map of event data, a location and a traced flag in final
 * fields, so the same object can be posted on the logging event bus and also handled as an
 * Annotatable.
 */
package com.netflix.logging.util;

import com.netflix.logging.annotations.Annotatable;

import java.util.Map;

public class AnnotatableLoggingEvent implements LoggingEvent, Annotatable {
    private static final long serialVersionUID = -8264590890118424552L;

    private final String eventName;
    private final String eventTable;
    private final Map<?, ?> event;
    private final String location;
    private final boolean traced;

    /**
     * Keeps the caller's map reference as passed, so later changes to that map show through
     * getEvent. No argument is checked for null.
     */
    public AnnotatableLoggingEvent(String eventName, String eventTable, Map<?, ?> event, String location, boolean traced) {
        this.eventName = eventName;
        this.eventTable = eventTable;
        this.event = event;
        this.location = location;
        this.traced = traced;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventTable() {
        return eventTable;
    }

    public Map<?, ?> getEvent() {
        return event;
    }

    public String getLocation() {
        return location;
    }

    public boolean isTraced() {
        return traced;
    }
}
