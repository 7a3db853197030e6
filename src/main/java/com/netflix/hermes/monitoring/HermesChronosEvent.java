/*
 * Describes an upload, announce, publish or delete of a topic version and renders it as a JSON
 * string through toString. The Builder collects the values, and the private constructor copies
 * them into immutable fields; the app id is read from NetflixConfiguration each time toString
 * runs.
 */
package com.netflix.hermes.monitoring;

import com.netflix.config.NetflixConfiguration;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class HermesChronosEvent {

    public enum Type { upload, announce, publish, delete };

    private final Type type;
    private final String topic;
    private final String version;
    private final String ticket;

    public static class Builder {
        private Type type = null;
        private String topic = null;
        private String version = null;
        /**
         * Defaults to empty rather than null so that toString can leave the "ticket" key out when
         * none was given.
         */
        private String ticket = "";

        public Builder type(Type value) {
            type = value;
            return this;
        }

        public Builder topic(String value) {
            topic = value;
            return this;
        }

        public Builder version(String value) {
            version = value;
            return this;
        }

        public Builder ticket(String value) {
            ticket = value;
            return this;
        }

        /**
         * Throws IllegalStateException naming the first missing field, checked as type, then
         * topic, then version; ticket alone is optional.
         */
        public HermesChronosEvent build() {
            if (type == null) {
                throw new IllegalStateException("type is not set");
            }
            if (topic == null) {
                throw new IllegalStateException("topic is not set");
            }
            if (version == null) {
                throw new IllegalStateException("version is not set");
            }

            return new HermesChronosEvent(this);
        }
    }

    private HermesChronosEvent(Builder builder) {
        this.type = builder.type;
        this.topic = builder.topic;
        this.version = builder.version;
        this.ticket = builder.ticket;
    }

    @Override
    public String toString() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("type", type.name());
            jsonObj.put("app", NetflixConfiguration.getAppId());
            jsonObj.put("source", "hermes");
            // With no ticket, an event of type publish, topic "a" and version "1" yields only the
            // keys type, app, source, topic and version, with source always "hermes".
            if (!ticket.isEmpty()) {
                jsonObj.put("ticket", ticket);
            }
            jsonObj.put("topic", topic);
            jsonObj.put("version", version);

            return jsonObj.toString();
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked to keep toString free of a
            // throws clause.
            throw new RuntimeException("failed to construct JSON object from internal states", e);
        }
    }
}
