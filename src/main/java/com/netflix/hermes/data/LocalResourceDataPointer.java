/*
 * Points at content identified only by a resource name. A Builder collects topic, version and the
 * name, and build() marks the pointer as having content but no metadata before the private
 * constructor makes a Location from the same builder, failing if the name is missing. A pointer
 * can also be read from JSON, where resourceName is required, or formed from another pointer plus
 * a Location. The Location writes a repo key of local next to the name, the key that
 * createDataPointer and createLocation read.
 */
package com.netflix.hermes.data;

import com.netflix.hermes.repository.RepositoryType;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class LocalResourceDataPointer extends AbstractDataPointer {

    public static class Location implements DataPointer.Location {

        private final String resourceName;

        /**
         * Reached only through the outer builder; a missing name raises IllegalStateException
         * instead of storing null.
         */
        private Location(Builder builder) {
            if (builder.resourceName == null)
                throw new IllegalStateException("resourceName is not set");

            this.resourceName = builder.resourceName;
        }

        public Location(JSONObject jsonObj) {
            try {
                // resourceName is mandatory; a missing key raises JSONException, which is rethrown
                // as IllegalArgumentException.
                this.resourceName = jsonObj.getString("resourceName");
            } catch (JSONException e) {
                throw new IllegalArgumentException("cannot get mandatory json fields", e);
            }
        }

        @Override
        public RepositoryType getRepositoryType() {
            return RepositoryType.local;
        }

        @Override
        public JSONObject toJSONObject() throws JSONException {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("repo", RepositoryType.local.name());
            jsonObj.put("resourceName", resourceName);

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
            // Two locations are equal exactly when their resource names match, and hashCode uses
            // the same name so the two methods agree.
            if (resourceName.equals(other.resourceName))
                return true;

            return false;
        }

        @Override
        public int hashCode() {
            return resourceName.hashCode();
        }

        public String getResourceName() {
            return resourceName;
        }
    }

    public static class Builder extends AbstractDataPointer.Builder {

        private String resourceName = null;

        public Builder topic(String value) {
            this.topic = value;
            return this;
        }

        public Builder version(String value) {
            this.version = value;
            return this;
        }

        public Builder resourceName(String value) {
            this.resourceName = value;
            return this;
        }

        public LocalResourceDataPointer build() {
            // The flags are forced on every build, so values set on the builder through the base
            // class are overwritten.
            this.hasMetaData = false;
            this.hasContent = true;
            return new LocalResourceDataPointer(this);
        }
    }

    private final Location location;

    /**
     * Private, so outside code must go through Builder.build(), which sets the content and
     * metadata flags first.
     */
    private LocalResourceDataPointer(Builder builder) {
        super(builder);

        this.location = new Location(builder);
    }

    public LocalResourceDataPointer(JSONObject jsonObj) {
        super(jsonObj);

        this.location = new Location(jsonObj);
    }

    /**
     * fill in some details to return a full data pointer object
     */
    public LocalResourceDataPointer(DataPointer dataPointer, Location location) {
        // Takes the base fields from the given pointer and stores the location exactly as passed.
        super(dataPointer);

        this.location = location;
    }

    @Override
    public DataPointer.Location getLocation() {
        return location;
    }

    public String getResourceName() {
        return location.getResourceName();
    }
}
