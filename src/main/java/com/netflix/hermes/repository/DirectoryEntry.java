/*
 * Holds the pointer and metadata stored under one directory-store key and converts them to and
 * from JSON of the form {"dataPointer": {...}, "metaData": {...}}. The string constructor builds
 * the pointer through DataPointerManager and the metadata through MetaData's JSON constructor.
 * toString writes the same two keys back, so its output has the shape the string constructor
 * reads.
 */
package com.netflix.hermes.repository;

import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.data.DataPointerManager;
import com.netflix.hermes.data.MetaData;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Directory entry class associated with key in directory store
 * contains necessary information for get operation of DataEntry.
 * 
 */
public class DirectoryEntry {

    private final DataPointer dataPointer;
    private final MetaData metaData;

    public DirectoryEntry(DataPointer dataPointer, MetaData metaData) {
        this.dataPointer = dataPointer;
        this.metaData = metaData;
    }

    public DirectoryEntry(String jsonStr) {

        JSONObject jsonObj = null;

        try {
            jsonObj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            // Text that is not a JSON object is rejected here, and the two blocks below reject a
            // missing or non-object key the same way. Each throws IllegalArgumentException with
            // the JSONException as its cause.
            throw new IllegalArgumentException(
               String.format("invalid JSON string: %s", jsonStr), e);
        }

        try {
            JSONObject dataPointerJsonObj = jsonObj.getJSONObject("dataPointer");
            // The concrete pointer type is chosen by DataPointerManager from the nested JSON
            // object.
            dataPointer = DataPointerManager.getInstance().createDataPointer(dataPointerJsonObj);
        } catch (JSONException e) {
             throw new IllegalArgumentException(
                String.format("failed to getJSONObject: %s", "dataPointer"), e);
        }

        try {
            JSONObject metaDataJsonObj = jsonObj.getJSONObject("metaData");
            metaData = new MetaData(metaDataJsonObj);
        } catch (JSONException e) {
             throw new IllegalArgumentException(
                String.format("failed to getJSONObject: %s", "metaData"), e);
        }
    }

    public DataPointer getDataPointer() {
        return dataPointer;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    @Override
    public String toString() {

        try {
            JSONObject jsonObj = toJSONObject();
            return jsonObj.toString();

        } catch (JSONException e) {
            // A JSONException is rethrown as an unchecked exception, so toString keeps its plain
            // signature.
            throw new RuntimeException("failed to construct JSON object from internal states", e);
        }
    }

    private JSONObject toJSONObject() throws JSONException {
        try {
            JSONObject jsonObj = new JSONObject();

            jsonObj.put("dataPointer", dataPointer.toJSONObject());
            jsonObj.put("metaData", metaData.toJSONObject());
            return jsonObj;

        } catch (JSONException e) {
            throw e;
        }
    }
}
