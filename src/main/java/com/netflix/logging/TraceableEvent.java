/*
 * An event record with six fields: application, instance, timestamp, event table, message and
 * location. Instances are built through the nested Builder, read through the @Column getters or
 * getAsMap, and serialized under the XStream aliases. The builder can turn a map or a list of
 * strings into a single space-separated message and fills in the current UTC time when no
 * timestamp is given. equals and hashCode cover all six fields.
 */
package com.netflix.logging;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.netflix.logging.annotations.Annotatable;
import com.netflix.logging.annotations.Column;
import com.netflix.logging.annotations.Resource;
import com.netflix.logging.messaging.ConsumerStorageType;
import com.netflix.niws.IPayload;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@XStreamAlias("TraceableEvent")
@Produces({ MediaType.APPLICATION_JSON })
@Resource(type = ConsumerStorageType.DB, name = "TRACEABLE_EVENT")
public class TraceableEvent implements IPayload, Annotatable {

    private static final long serialVersionUID = -8730524178291992757L;

    // Shared by the @Column getters and getAsMap, so each column and its map key use the same
    // name.
    public static final String FIELD_INSTANCE_ID = "instanceId";
    public static final String FIELD_APPLICATION = "application";
    public static final String FIELD_EVENT_TABLE = "eventTable";
    public static final String FIELD_TIMESTAMP = "ts";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_EVENT_LOCATION = "location";

    @XStreamAlias("instanceId")
    private String instanceId;

    @XStreamAlias("application")
    private String application;

    @XStreamAlias("ts")
    private long timestamp;

    @XStreamAlias("eventTable")
    private String eventTable;

    @XStreamAlias("message")
    private String message;

    @XStreamAlias("location")
    private String location;

    // Leaves every field null and the timestamp 0. Populated instances come from newBuilder().
    public TraceableEvent() {
    }

    public static final Builder newBuilder() {
        return new Builder();
    }

    // Collects values for build(). withData, withMessage and withStringData all write the same
    // message field, so only the last one called counts.
    public static class Builder {

        private String app;
        private String instanceId;
        private String eventTable;
        private String message;
        private String location;
        private long ts;

        public Builder fromApp(String app) {
            this.app = app;
            return this;
        }

        public Builder onInstance(String instanceId) {
            this.instanceId = instanceId;
            return this;
        }

        public Builder toEventTable(String eventTable) {
            this.eventTable = eventTable;
            return this;
        }

        /**
         * Example: a map with keys host and state and values "web 1" and " up " gives the message
         * "host=web_1 state=up".
         */
        public Builder withData(Map<?, ?> data) {
            this.message = translate(data);
            return this;
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Joins the strings with single spaces as given, without replacing the whitespace inside
         * them, so ["a b", "c"] gives "a b c".
         */
        public Builder withStringData(List<String> data) {
            this.message = translate(data);
            return this;
        }

        public Builder atLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder when(long ts) {
            this.ts = ts;
            return this;
        }

        public TraceableEvent build() {

            // A timestamp of 0, whether unset or passed to when, is replaced by the current UTC
            // time in milliseconds. build copies the fields into a new event, so the builder can
            // be reused.
            return new TraceableEvent(app, instanceId, ts == 0 ? DateTime.now(DateTimeZone.UTC).getMillis() : ts, eventTable,
                                      message, location);
        }

        /**
         * Joins fields with FIELD_DELIMITER, a single space, so the message splits back on spaces.
         */
        private static final Joiner FIELD_JOINER = Joiner.on(FIELD_DELIMITER);

        /**
         * Splits on any whitespace, trims the pieces and drops empty ones, so runs of spaces and
         * leading or trailing spaces disappear.
         */
        private static final Splitter WHITESPACE_SPLITTER = Splitter.on(CharMatcher.WHITESPACE).trimResults().omitEmptyStrings();

        private static final char WHITESPACE_REPLACEMENT = '_';

        private static final Joiner VALUE_PARTS_JOINER = Joiner.on(WHITESPACE_REPLACEMENT);

        /**
         * Each value must be non-null, since toString is called on it. Keys are used as they are,
         * and the pair order follows the map's iteration order.
         */
        private String translate(final Map<?, ?> fields) {

            final List<String> pairs = Lists.newArrayList();
            for (final Map.Entry<?, ?> entry : fields.entrySet()) {
                final String pair = String.format("%s=%s", entry.getKey(), replaceWhitespaces(entry.getValue().toString()));
                pairs.add(pair);
            }

            return FIELD_JOINER.join(pairs);
        }

        private String translate(final List<String> fields) {
            return FIELD_JOINER.join(fields);
        }

        /**
         * Example: "  disk  full now " splits into disk, full and now, which become
         * "disk_full_now". A blank string gives an empty string.
         */
        public static String replaceWhitespaces(final String s) {
            return VALUE_PARTS_JOINER.join(WHITESPACE_SPLITTER.split(s));
        }
    }

    /**
     * @param application
     *            name application concerned by the event.
     * @param instanceId
     *            the instance ID.
     * @param timestamp
     *            the time (in milliseconds) of the event.
     * @param eventTable
     *            the table name under which to log the event.
     * @param message
     *            the event message
     * @param location
     *            the location associated with the event
     */
    private TraceableEvent(final String application, final String instanceId, final long timestamp, final String eventTable,
                           final String message, final String location) {

        this.application = application;
        this.instanceId = instanceId;
        this.timestamp = timestamp;
        this.eventTable = eventTable;
        this.message = message;
        this.location = location;
    }

    @Column(FIELD_INSTANCE_ID)
    public String getInstanceId() {
        return instanceId;
    }

    @Column(FIELD_APPLICATION)
    public String getApplication() {
        return application;
    }

    @Column(FIELD_TIMESTAMP)
    public long getTimestamp() {
        return timestamp;
    }

    @Column(FIELD_EVENT_TABLE)
    public String getEventTable() {
        return eventTable;
    }

    @Column(FIELD_MESSAGE)
    public String getMessage() {
        return message;
    }

    @Column(FIELD_EVENT_LOCATION)
    public String getLocation() {
        return location;
    }

    // Compares all six fields with null-aware checks, matching the fields used by hashCode.
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final TraceableEvent that = (TraceableEvent) o;

        if (timestamp != that.timestamp) {
            return false;
        }
        if (application != null ? !application.equals(that.application) : that.application != null) {
            return false;
        }
        if (eventTable != null ? !eventTable.equals(that.eventTable) : that.eventTable != null) {
            return false;
        }
        if (instanceId != null ? !instanceId.equals(that.instanceId) : that.instanceId != null) {
            return false;
        }
        if (location != null ? !location.equals(that.location) : that.location != null) {
            return false;
        }
        if (message != null ? !message.equals(that.message) : that.message != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = instanceId != null ? instanceId.hashCode() : 0;
        result = 31 * result + (application != null ? application.hashCode() : 0);
        // Folds the long's high 32 bits into its low bits before narrowing to int.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (eventTable != null ? eventTable.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        return result;
    }

    // A null string field is kept as a null value, e.g. when the event was built without
    // atLocation; the returned map cannot be modified.
    public Map<String, Object> getAsMap() {
        // The LinkedHashMap keeps the order application, instanceId, eventTable, ts, message,
        // location. The timestamp is stored as a boxed Long.
        final Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(FIELD_APPLICATION, application);
        map.put(FIELD_INSTANCE_ID, instanceId);
        map.put(FIELD_EVENT_TABLE, eventTable);
        map.put(FIELD_TIMESTAMP, timestamp);
        map.put(FIELD_MESSAGE, message);
        map.put(FIELD_EVENT_LOCATION, location);
        return Collections.unmodifiableMap(map);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TraceableEvent{");
        sb.append("instanceId='").append(instanceId).append('\'');
        sb.append(", application='").append(application).append('\'');
        sb.append(", timestamp=").append(timestamp);
        sb.append(", eventTable='").append(eventTable).append('\'');
        sb.append(", message='").append(message).append('\'');
        sb.append(", location='").append(location).append('\'');
        sb.append('}');
        return sb.toString();
    }

    private static final String FIELD_DELIMITER = "\u0020"; // Space

    private static final String DEFAULT_EVENT_TABLE_NAME = "UNKNOWN";
}
