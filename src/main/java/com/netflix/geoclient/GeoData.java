package com.netflix.geoclient;

import com.netflix.config.NetflixConfiguration;
import com.netflix.mapping_service.init.MappingRegistryLibrary;
import com.netflix.type.ISOCountry;

import java.util.Map;

/**
 * This is the return value from the geoclient. All geoclient responses return
 * at a minimum the country information and some location identification
 * information. Each of the attributes is optional in that it may not be
 * specified.
 */
public interface GeoData {
    /* attribute names in the GeoClient response */
    public static final String ATTR_CONTINENT = "continent";
    /**
     * Keys match the left side of each key=value pair in the raw response. Changing a value stops
     * that attribute from being found in parsed maps.
     */
    public static final String ATTR_COUNTRY_CODE = "country_code";
    public static final String ATTR_REGION_CODE = "region_code";
    public static final String ATTR_CITY = "city";
    /**
     * Set to "-1" for reserved or AOL networks and to "-2" when absent.
     */
    public static final String ATTR_DMA = "dma";
    public static final String ATTR_MSA = "msa";
    public static final String ATTR_PMSA = "pmsa";
    public static final String ATTR_AREACODE = "areacode";
    public static final String ATTR_LAT = "lat";
    public static final String ATTR_LONG = "long";
    public static final String ATTR_COUNTY = "county";
    public static final String ATTR_TIMEZONE = "timezone";
    /**
     * Holds only the part before the first '+' or '-', and is cleared for reserved or AOL
     * networks.
     */
    public static final String ATTR_ZIP = "zip";
    /**
     * "reserved" or "aol" in any case marks a special network, and "MIL" forces the country code
     * to "US".
     */
    public static final String ATTR_NETWORK = "network";
    /**
     * Filled from the request IP before parsing, so a response pair with this key replaces it.
     */
    public static final String ATTR_IP_ADDRESS = "ipaddress";
    public static final String ATTR_FIPS = "fips";
    public static final String ATTR_NETWORK_TYPE = "network_type";
    public static final String ATTR_ASNUM = "asnum";
    /**
     * Same key as ATTR_ASNUM, so both names read the same map entry.
     */
    @Deprecated
    public static final String ATTR_ANUM = ATTR_ASNUM;
    public static final String ATTR_THROUGHPUT = "throughput";
    public static final String ATTR_PROXY = "proxy";
    public static final String ATTR_COMPANY = "company";
    public static final String ATTR_DOMAIN = "domain";
    public static final String ATTR_REAL_COUNTRY = "real_country";
    public static final String ATTR_REAL_IP_ADDRESS = "real_ipaddress";
    /**
     * Only the exact value "T" counts as a default answer.
     */
    public static final String ATTR_DEFAULT_ANSWER = "default_answer";
    public static final String ATTR_DEFAULT_SOURCE = "default_source";

    public static final String ATTR_IS_FALLBACK = "is_fallback";

    /**
     * Returns the country for the GeoClient response
     *
     * @return the country for the GeoClient response
     */
    ISOCountry getCountry();

    /**
     * Returns the region for the GeoClient response
     *
     * @param mappingRegistry map geo data to its corresponding region 
     * @return the region for the GeoClient response
     */
    NetflixConfiguration.RegionEnum getRegion(MappingRegistryLibrary mappingRegistry);

    /**
     * Get the time zone for this geo result. This will return the time zone id
     * for the location that was identified by geoclient.
     *
     * @return time zone id according to GeoClient response
     */
    String getTimezone();

    /**
     * Get the GMT Offset as an int using the time zone in {@link #getTimezone()}
     *
     * @return the GMT offset as an int value in millis, or a default offset on error
     */
    int getGMTOffset();

    /**
     * Returns the IP that was used in the GeoClient request
     *
     * @return the IP that was used in the GeoClient request
     */
    String getIpAddress();

    /**
     * Returns whether or not the network for the IP address is a special
     * network. Special networks are those which have irregular behavior
     *
     * @return <code>true</code> if the network is special, false otherwise
     */
    boolean isSpecialNetwork();

    /**
     * Returns the zip code from the GeoClient response, if it exists.
     *
     * @return zip code from GeoClient response, null if it does not exist.
     */
    String getZip();

    /**
     * Returns whether or not this response was the result of a GeoClient
     * failover.
     *
     * @return <code>true</code> if a failover occurred and the data comes from
     *         a fallback source, <code>false</code> if a failover did not occur
     *         and the data is from GeoClient directly
     */
    boolean isFallback();

    /**
     * Returns whether or not this response was for a "default region", i.e the lookup
     * did not have sufficient information to pinpoint the actual location of the customer
     * and had to use a default value
     *
     * @return <code>true</code> if this response was for a "default region" code else
     *         <code>false</code>
     */
    boolean isDefaultAnswer();

    /**
     * Returns <code>true</code> if this GeoData is the result of an override
     * policy.
     *
     * @return <code>true</code> if this object was overwritten by a policy
     *         decision
     */
    boolean isOverriden();

    /**
     * Returns the reason why this GeoData was override in string form. This
     * value is useful for debugging.
     *
     * @return the reason why this GeoData was override in string form
     */
    String getOverrideReason();

    /**
     * Returns the attribute map of the response. This value is used to debugging
     * and possibly iterated upon
     *
     * @return the attribute map of the response
     */
    Map<String, String> getAttributeMap();
}
