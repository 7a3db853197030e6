/*
 * Stand-in for the outside configuration administration library: keeps the database property
 * records in memory (one record per application, country, environment, stack and name), lists
 * them as a JSON array and deletes them.
 */
package com.netflix.configadmin;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ConfigAdmin {

    private static final Map<String, JSONObject> RECORDS = new ConcurrentSkipListMap<String, JSONObject>();

    public static String getDBPropertiesAsJsonArray() {
        return new JSONArray(RECORDS.values()).toString();
    }

    /**
     * Adds or replaces a record.
     *
     * @return a JSON object with "success", and "error" when the record was refused.
     */
    public static String addNetflixPropertiesRecord(String appId, int countryId, String env, String sid, String name,
                                                    String value, String updatedBy) {
        try {
            if (null == name || name.trim().isEmpty() || null == value) {
                return new JSONObject().put("success", false).put("error", "name and value are required").toString();
            }
            JSONObject record = new JSONObject()
                    .put("appId", null == appId ? "" : appId)
                    .put("countryId", countryId)
                    .put("env", null == env ? "" : env)
                    .put("sid", null == sid ? "" : sid)
                    .put("name", name)
                    .put("value", value)
                    .put("updatedBy", null == updatedBy ? "" : updatedBy)
                    .put("ts", System.currentTimeMillis());
            RECORDS.put(key(appId, countryId, env, sid, name), record);
            return new JSONObject().put("success", true).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes the record of that application, country, environment, stack and name.
     *
     * @return a JSON object with "success", false when there was no such record.
     */
    public static String deleteNetflixPropertiesRecord(String appId, int countryId, String env, String sid, String name) {
        try {
            return new JSONObject().put("success", null != RECORDS.remove(key(appId, countryId, env, sid, name))).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String key(String appId, int countryId, String env, String sid, String name) {
        return (null == appId ? "" : appId) + '|' + countryId + '|' + (null == env ? "" : env) + '|'
               + (null == sid ? "" : sid) + '|' + name;
    }
}
