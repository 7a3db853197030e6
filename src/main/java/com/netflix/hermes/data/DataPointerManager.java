package com.netflix.hermes.data;

import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.hermes.repository.RepositoryType;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@FineGrainedLazySingleton
public class DataPointerManager {
    private static class SingletonHolder {
        private static final DataPointerManager INSTANCE = new DataPointerManager();
    }

    public static DataPointerManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * create a data pointer object based on JSON data
     * 
     * @param jsonObj
     * @return a specific data pointer
     * @throws IllegalArgumentException
     *             if jsonObj is not a valid JSON object of a valid data pointer
     */
    public DataPointer createDataPointer(JSONObject jsonObj) throws IllegalArgumentException {
        try {
            // "repo" must hold the exact name of a RepositoryType constant. An unknown name makes
            // valueOf throw IllegalArgumentException, which passes through uncaught here.
            String repoStr = jsonObj.getString("repo");
            RepositoryType repoType = RepositoryType.valueOf(repoStr);
            // The repository type decides which concrete pointer class parses the rest of the
            // object.
            return repoType.newDataPointer(jsonObj);
        } catch (JSONException e) {
            throw new IllegalArgumentException("cannot find json field for repo", e);
        }
    }

    /**
     * create a data pointer object based on JSON string
     * 
     * @param jsonStr
     * @return a specific data pointer
     * @throws IllegalArgumentException
     *             if jsonStr is not a valid JSON string of a valid data pointer
     */
    public DataPointer createDataPointer(String jsonStr) throws IllegalArgumentException {
        try {
            // Only parse failures are reported as invalid JSON. Errors from the JSONObject
            // overload already arrive as IllegalArgumentException.
            JSONObject jsonObj = new JSONObject(jsonStr);
            return createDataPointer(jsonObj);
        } catch (JSONException e) {
            throw new IllegalArgumentException("arg is not in valid JSON format", e);
        }
    }

    /**
     * create a data location object based on JSON data
     * 
     * @param jsonObj
     * @return a specific data location
     * @throws IllegalArgumentException
     *             if jsonObj is not a valid JSON object of a valid data location
     */
    public DataPointer.Location createLocation(JSONObject jsonObj) throws IllegalArgumentException {
        try {
            // Same dispatch as createDataPointer, reading the "repo" key that every Location
            // writes in toJSONObject.
            String repoStr = jsonObj.getString("repo");
            RepositoryType repoType = RepositoryType.valueOf(repoStr);
            return repoType.newLocation(jsonObj);
        } catch (JSONException e) {
            throw new IllegalArgumentException("cannot find json field for repo", e);
        }
    }
}
