/*
 * Carries the data itself inside a pointer rather than pointing at stored content. A Builder
 * collects topic, version and a data string with the name of its encoding, and build() marks the
 * pointer as having content and no metadata before a Location is made from the same builder. A
 * pointer can also be read from JSON, where both the base fields and the Location are parsed, or
 * formed from an existing pointer plus a Location. The Location writes a repo key of direct, the
 * same key that createDataPointer and createLocation read.
 */
package com.netflix.hermes.data;

import com.google.common.base.Charsets;
import com.netflix.hermes.repository.RepositoryType;
import com.netflix.platform.util.Base64Util;

import java.nio.charset.Charset;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * {@link DirectDataPointer} is used to contain data directly (e.g., in its
 * {@link Location}).
 */
public class DirectDataPointer extends AbstractDataPointer {

    /**
     * Its one value is the name recorded when dataBytes stores Base64 text; text given as a string
     * records a charset name instead.
     */
    public static enum Encoding {
        base64;
    }

    public static class Location implements DataPointer.Location {

        private final String dataString;
        /**
         * encoding scheme used to encode data to dataString
         */
        private final String encoding;

        /**
         * Both fields must be set, and the dataString and dataBytes setters always set them
         * together, so this fails with IllegalStateException only when no data setter was called.
         */
        private Location(Builder builder) {
            if (builder.dataString == null)
                throw new IllegalStateException("dataString is not set");
            if (builder.encoding == null)
                throw new IllegalStateException("encoding is not set");

            this.dataString = builder.dataString;
            this.encoding = builder.encoding;
        }

        public Location(JSONObject jsonObj) {
            try {
                this.dataString = jsonObj.getString("dataString");
                // A missing encoding defaults to UTF-8, matching the one-argument dataString
                // setter; a missing dataString raises JSONException, which is rethrown as
                // IllegalArgumentException.
                this.encoding = jsonObj.optString("encoding", Charsets.UTF_8.name());
            } catch (JSONException e) {
                throw new IllegalArgumentException("cannot get mandatory json fields", e);
            }
        }

        @Override
        public RepositoryType getRepositoryType() {
            return RepositoryType.direct;
        }

        @Override
        public JSONObject toJSONObject() throws JSONException {
            JSONObject jsonObj = new JSONObject();
            // The repo key carries the repository name so the JSON can be turned back into a
            // pointer or location.
            jsonObj.put("repo", RepositoryType.direct.name());
            jsonObj.put("dataString", dataString);
            jsonObj.put("encoding", encoding);

            return jsonObj;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }

            Location other = (Location) obj;
            // Equality uses only dataString, and hashCode below does too, so two locations with
            // the same text but different encodings compare equal.
            if (dataString.equals(other.dataString))
                return true;

            return false;
        }

        @Override
        public int hashCode() {
            return dataString.hashCode();
        }

        public String getDataString() {
            return dataString;
        }

        public String getEncoding() {
            return encoding;
        }
    }

    public static class Builder extends AbstractDataPointer.Builder {
        private String dataString = null;
        /**
         * encoding scheme used to encode data to dataString
         */
        private String encoding = null;

        public Builder topic(String value) {
            this.topic = value;
            return this;
        }

        public Builder version(String value) {
            this.version = value;
            return this;
        }

        public Builder dataString(String value) {
            this.dataString = value;
            // Text given without a charset is recorded as UTF-8.
            this.encoding = Charsets.UTF_8.name();
            return this;
        }

        public Builder dataString(String value, Charset charset) {
            this.dataString = value;
            this.encoding = charset.name();
            return this;
        }

        public Builder dataBytes(byte[] dataBytes) {
            // Binary data is stored as Base64 text and tagged base64, so a reader can tell it
            // apart from a charset name.
            this.dataString = Base64Util.encode(dataBytes);
            this.encoding = Encoding.base64.name();
            return this;
        }

        public DirectDataPointer build() {
            // These flags are forced on every build, overwriting any values set on the builder.
            this.hasMetaData = false;
            this.hasContent = true;
            return new DirectDataPointer(this);
        }
    }

    private final Location location;

    public DirectDataPointer(Builder builder) {
        super(builder);

        // The Location reads the same builder after super, so construction fails here if no data
        // was set.
        this.location = new Location(builder);
    }

    public DirectDataPointer(JSONObject jsonObj) {
        super(jsonObj);

        this.location = new Location(jsonObj);
    }

    /**
     * fill in some details of location to return a full data pointer object
     */
    public DirectDataPointer(DataPointer dataPointer, Location location) {
        super(dataPointer);

        this.location = location;
    }

    @Override
    public DataPointer.Location getLocation() {
        return location;
    }

    public String getDataString() {
        return location.getDataString();
    }

    public String getEncoding() {
        return location.getEncoding();
    }
}
