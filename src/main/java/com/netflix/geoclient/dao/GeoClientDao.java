package com.netflix.geoclient.dao;

import com.netflix.geoclient.GeoClientException;
import com.netflix.geoclient.GeoData;
import com.netflix.geoclient.GeoRequest;

/**
 * Base class definition for Geo client backend.
 */
public interface GeoClientDao {
    /**
     * Get Geo data
     *
     * @param ipAddress
     * @return Geo data
     * @throws GeoClientException
     */
    GeoData get(String ipAddress) throws GeoClientException;

    /**
     * Get Geo data.
     *
     * @param ipAddress
     * @param settings additional request settings
     * @return Geo data
     * @throws GeoClientException
     */
    GeoData get(String ipAddress, GeoRequest.Settings settings) throws GeoClientException;

    /**
     * Call this to shutdown connectors and clean resources when you're done using an instance of the client
     */
    void shutdown();
}
