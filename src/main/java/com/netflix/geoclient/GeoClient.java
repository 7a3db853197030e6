package com.netflix.geoclient;

import com.netflix.geoclient.dao.GeoOverride;
import com.netflix.type.ISOCountry;

import javax.servlet.http.HttpServletRequest;

/**
 * Main client interface.
 *
 */
public interface GeoClient {

    enum OverrideType {
        IP, ESN, ACCT_ID, P_ESN;

        /**
         * Matching ignores case, so "p_esn" gives P_ESN. An unknown or null string returns null
         * rather than throwing, so callers must check for null.
         */
        public static OverrideType toType(String typeStr) {
            for (OverrideType t : values()) {
                if (t.name().equalsIgnoreCase(typeStr)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Main method used to query client for geocoding information.
     */
    GeoData get(GeoRequest req) throws GeoClientException;

    /**
     * Resolves geocoding information for the passed servlet request.
     */
    GeoData get(HttpServletRequest req) throws GeoClientException;

    /**
     * Resolves geocoding data from the passed token.
     *
     * @param token a geo token
     */
    GeoData get(String token) throws GeoClientException;

    /**
     * Resolves geo data for the passed country.
     */
    GeoData get(ISOCountry country);

    /**
     * Retrieves the top level geo override for the passed IP.
     */
    GeoOverride getPossibleIpOverride(String ip);

    /**
     * Retrieves the top level geo override for the passed ESN or partner-provided ESN.
     */
    GeoOverride getPossibleEsnOverride(String esn, final boolean pEsn);

    /**
     * Retrieves the top level geo override for the passed account id.
     */
    GeoOverride getPossibleAccountIdOverride(String acctId);

    void shutdown();
}
