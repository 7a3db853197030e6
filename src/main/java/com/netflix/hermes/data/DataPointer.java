/*
 * Defines the contract for a pointer to stored data: its topic and version, whether metadata and
 * content exist, a repository-specific Location, and JSON output; each Location also reports its
 * repository type and writes itself as JSON.
 */
package com.netflix.hermes.data;

import com.netflix.hermes.repository.RepositoryType;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public interface DataPointer {

    String getTopic();

    String getVersion();

    /**
     * @return true if the metadata exist
     */
    boolean hasMetaData();

    /**
     * @return true if the content exist
     */
    boolean hasContent();

    void setVersion(String version);

    Location getLocation();

    RepositoryType getRepositoryType();

    JSONObject toJSONObject() throws JSONException;

    static interface Location {
        RepositoryType getRepositoryType();

        JSONObject toJSONObject() throws JSONException;
    }
}
