package com.netflix.geoclient;

import com.netflix.type.ISOCountry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Country access policy, applied per request or per country.
 */
public interface GeoPolicy {
    /**
     * The policy response values that can be returned. Possible values are:
     * <ul>
     * <li>{@link Status#ALLOW}
     * <li>{@link Status#COMING_SOON}
     * <li>{@link Status#FRIENDS_AND_FAMILY}
     * <li>{@link Status#REJECT}
     */
    public enum Status {
        /**
         * A reject value means the country is not supported and should be
         * blocked
         */
        REJECT(1),

        /**
         * An {@link Status#COMING_SOON} values will be put in place shortly and
         * should therefore be blocked
         */
        COMING_SOON(2),

        /**
         * The {@link Status#FRIENDS_AND_FAMILY} country is an NF only testing
         * country which is blocked, unless the IP is in an NF network
         */
        FRIENDS_AND_FAMILY(3),

        /**
         * An {@link Status#ALLOW} value can be allowed
         */
        ALLOW(4);

        /**
         * Stored database code, distinct from ordinal(): REJECT is 1 here but ordinal 0. Persist
         * asInt(), not the ordinal.
         */
        private final int _dbValue;

        Status(int dbValue) {
            _dbValue = dbValue;
        }

        /**
         * The database value for this {@link Status}
         * 
         * @return The database value for this {@link Status}
         */
        public int asInt() {
            return this._dbValue;
        }

        /**
         * Converts the database country status code to the {@link Status}
         * object
         * 
         * @param dbValue
         *            the database country status code
         * @return the {@link Status} object for the database value
         */
        public static Status valueOf(int dbValue) {
            // Overloads Enum.valueOf(String) with a linear scan over the four constants.
            for (Status status : Status.values()) {
                if (status._dbValue == dbValue)
                    return status;
            }

            // Any code outside 1 to 4, such as 0 or 5, throws here rather than returning null.
            throw new IllegalArgumentException("Status: " + dbValue
                    + " is an invalid value!");
        }
    }

    /**
     * Checks the location of the client. <code>request</code> is used to obtain
     * the clients IP address (remoteAddr) and can optionally contain a customer
     * id set as a cookie value.
     * 
     * @param request
     *            the HTTP request containing the client's IP address
     * @param response
     *            the HTTP response used for client cookies
     * @return {@link Status#ALLOW}, {@link Status#COMING_SOON},
     *         {@link Status#REJECT}, or {@link Status#FRIENDS_AND_FAMILY}
     * @throws GeoClientException
     *             on error
     */
    public Status checkLocation(HttpServletRequest request, HttpServletResponse response) throws GeoClientException;

    /**
     * Checks the location. <code>request</code> must contain a valid IP to use.
     * 
     * @param request the request containing an IP address to use
     * @return {@link Status#ALLOW}, {@link Status#COMING_SOON},
     *         {@link Status#REJECT}, or {@link Status#FRIENDS_AND_FAMILY}
     * @throws GeoClientException if a location could not be contacted
     */
    public Status checkLocation(GeoRequest request) throws GeoClientException;
    
    /**
     * Gets the status for the given country. This is a quick return as no IP address
     * is need and no policies are checked. This returns the status from the stored
     * values in the local database.
     * 
     * @param country The country to get the status for.
     * @return The status for the country specified.
     */
    public Status getStatus(ISOCountry country);
    
    /**
     * Gets the meta data associated with the given country.
     * 
     * @param country The country to get the metadata for
     * @return the {@link com.netflix.geoclient.CountryMetadata} containing
     *         metadata information about the country requested.
     */
    public CountryMetadata getMetadata(ISOCountry country);
}
