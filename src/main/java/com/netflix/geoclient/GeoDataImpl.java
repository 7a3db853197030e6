/*
 * Parses a raw geoclient response into a map of attributes and answers the GeoData queries from
 * that map. buildFromRawResponse splits tab-separated key=value fields and then normalizes them:
 * special networks lose their zip, DMA gets a default, MIL and reserved entries become US, the
 * country code is checked against the known countries, and the zip loses its extension. getRegion
 * builds a RegionMapping once per object and caches it in an atomic reference. GMT offsets come
 * from a static table of timezone codes, with an 8-hour default.
 */
package com.netflix.geoclient;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.mapping_service.controllers.MappingController;
import com.netflix.mapping_service.init.MappingRegistryLibrary;
import com.netflix.mapping_service.suites.RegionMapping;
import com.netflix.servo.monitor.DynamicCounter;
import com.netflix.type.ISOCountry;
import com.netflix.type.NFCountry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class GeoDataImpl implements GeoData {
    private static final ILog LOGGER = LogManager.getLogger(GeoDataImpl.class);

    private static final String VALUE_RESERVED = "reserved";
    private static final String VALUE_AOL = "aol";
    private static final String VALUE_MIL = "MIL";
    private static final String DEFAULT_COUNTRY = "US";

    /**
     * The first call that finds a controller stores its mapping here; compareAndSet keeps
     * whichever mapping was stored first.
     */
    private final AtomicReference<RegionMapping> regionMapping = new AtomicReference<RegionMapping>(null);

    /**
     * Stored exactly as passed in, not copied, so changes made by the caller are visible here and
     * the reverse is also true.
     */
    final Map<String, String> _attrMap;

    private static final String COUNTER_INVALID_COUNTRY = "geoclient: invalid country";

    /**
     * Build a {@link com.netflix.geoclient.GeoData} object from the raw response
     * from GeoClient
     *
     * @param ipaddress the IP address that will be used this response
     * @param geoClientRawResponse the raw String response from GeoClient
     * @return the {@link com.netflix.geoclient.GeoDataImpl} that represents this
     *         data
     * @throws GeoClientException on parsing error
     */
    public static GeoData buildFromRawResponse(String ipaddress, String geoClientRawResponse) throws GeoClientException {
        // A null or empty response is rejected before anything is parsed.
        if (geoClientRawResponse == null || geoClientRawResponse.isEmpty()) {
            throw new GeoClientException(GeoClientError.EMPTY_RESPONSE);
        }

        GeoDataImpl geoData = new GeoDataImpl(new HashMap<String, String>());

        try {
            // initialize the attributes
            geoData._attrMap.put(ATTR_IP_ADDRESS, ipaddress);

            // parse each attribute out which was tab separated:
            // continent=NA	country_code=US	region_code=CA	....
            String[] keyValues = geoClientRawResponse.split("\t");
            // Each field is split on "=": "dma=807" stores dma→"807". In "a=b=c" only "b" is kept.
            // Because split drops trailing empty parts, "zip=" and "zip" both have length 1 and
            // are logged and skipped. Later duplicate keys overwrite earlier ones, including a
            // response "ipaddress" over the parameter.
            for (String keyValue : keyValues) {
                String pair[] = keyValue.split("=");
                if (pair != null && pair.length >= 2)
                    geoData._attrMap.put(pair[0], pair[1]);
                else
                    LOGGER.warn("Illegal attribute: " + keyValue);

            }

            String network = geoData._attrMap.get(ATTR_NETWORK);
            // isSpecialNetwork reads the map, so this check must come after parsing. Reserved and
            // aol networks get a null zip and a DMA of -1.
            if (geoData.isSpecialNetwork()) {
                // do not want to keep the zip of an AOL or reserved IP
                geoData._attrMap.put(ATTR_ZIP, null);
                geoData._attrMap.put(ATTR_DMA, "-1");
            }

            // default the DMA to -2 when it is missing
            if (geoData._attrMap.get(ATTR_DMA) == null) {
                // Runs after the special-network step, so -2 only fills in a DMA still missing and
                // never replaces a -1.
                geoData._attrMap.put(ATTR_DMA, "-2");
            }

            // make sure the county code is correct
            String countryCode = geoData._attrMap.get(ATTR_COUNTRY_CODE);

            // MIL networks and reserved country codes are mapped to US
            if ("MIL".equalsIgnoreCase(network) || VALUE_RESERVED.equalsIgnoreCase(countryCode)) {
                // A MIL network (any case) or a reserved country code becomes US, and the country
                // lookup is skipped.
                geoData._attrMap.put(ATTR_COUNTRY_CODE, "US");
            } else if (countryCode != null && countryCode.length() == 2) {
                final String cc = countryCode;

                // A linear search for an NFCountry whose id equals the code exactly and
                // case-sensitively; null is returned when none matches.
                NFCountry foundCountry = Iterables.find(NFCountry.getAll(), new Predicate<NFCountry>() {
                    @Override
                    public boolean apply( NFCountry check )
                    {
                        return check.getId().equals(cc);
                    }
                }, null);

                // The invalid-country counter is incremented before the exception is thrown.
                if (foundCountry == null) {
                    // geoclient returned a country code we do not know about!
                    DynamicCounter.increment(COUNTER_INVALID_COUNTRY);
                    throw new GeoClientException(GeoClientError.INVALID_COUNTRY_CODE, countryCode + ": " + ipaddress);
                }
            } else {
                // A missing code or one whose length is not two, such as "USA", is rejected
                // without a lookup.
                throw new GeoClientException(GeoClientError.INVALID_COUNTRY_CODE, countryCode + ": " + ipaddress);
            }

            // remove extended portion of zip code, if it exists
            String zip = geoData._attrMap.get(ATTR_ZIP);
            if (zip != null) {
                // Splits at the first "+" or "-": "95014-1234" becomes "95014". A zip nulled for a
                // special network skips this step.
                zip = zip.split("[\\+\\-]", 2)[0];
                geoData._attrMap.put(ATTR_ZIP, zip);
            }

        } catch (GeoClientException gcex) {
            // Rethrown as is, so the catch below does not wrap it as GENERIC.
            throw gcex;
        } catch (Exception ex) {
            // Any other runtime failure is wrapped, carrying the IP and the full raw response.
            throw new GeoClientException(GeoClientError.GENERIC,
                                         "Response for " + ipaddress + " was invalid! - " + geoClientRawResponse + "|",
                                         ex);
        }

        return geoData;
    }

    /**
     * Creates the geo data from an attribute map.
     * {@link GeoDataImpl#buildFromRawResponse(String,String)} should be used
     * to parse a raw response
     *
     * @param attributeMap
     *            the initial attribute map
     */
    public GeoDataImpl(Map<String, String> attributeMap) {
        this._attrMap = attributeMap;
    }

    @Override
    public ISOCountry getCountry() {
        return NFCountry.findInstance(_attrMap.get(ATTR_COUNTRY_CODE));
    }

    @Override
    public NetflixConfiguration.RegionEnum getRegion(MappingRegistryLibrary mappingRegistry) {
        RegionMapping localMapping = regionMapping.get();

        if (localMapping == null) {
            MappingController controller = mappingRegistry.getController();
            if (controller != null) {
                localMapping = new RegionMapping(controller);
                // If another call stored a mapping first, this call still uses its own local
                // mapping for this lookup only.
                regionMapping.compareAndSet(null, localMapping);
            }
        }

        try {
            String countryCode = _attrMap.get(ATTR_COUNTRY_CODE);
            NFCountry country = NFCountry.findInstance(countryCode);
            // Returns null when no controller was available; any exception from the lookup is
            // logged and null is returned.
            return (localMapping != null) ? localMapping.regionForCountry(country) : null;
        } catch (Exception ex) {
            LOGGER.error(ex);
        }

        return null;
    }

    @Override
    public String getTimezone() {
        return _attrMap.get(ATTR_TIMEZONE);
    }

    @Override
    public int getGMTOffset() {
        return getGMTOffsetInMillis(getTimezone());
    }

    @Override
    public String getIpAddress() {
        return _attrMap.get(ATTR_IP_ADDRESS);
    }

    @Override
    public boolean isSpecialNetwork() {
        String networkName = _attrMap.get(ATTR_NETWORK);
        // Case-insensitive, so "AOL" and "Reserved" also count as special.
        return VALUE_RESERVED.equalsIgnoreCase(networkName) || VALUE_AOL.equalsIgnoreCase(networkName);
    }

    @Override
    public String getZip() {
        return _attrMap.get(ATTR_ZIP);
    }

    @Override
    public boolean isFallback() {
        return false;
    }

    @Override
    public boolean isDefaultAnswer() {
        String defaultAnswerValue = getAttributeMap().get(ATTR_DEFAULT_ANSWER);
        // Only the exact, case-sensitive value "T" counts; "t" or "true" return false.
        return ((defaultAnswerValue != null) && defaultAnswerValue.equals("T"));
    }

    @Override
    public boolean isOverriden() {
        return false;
    }

    @Override
    public String getOverrideReason() {
        return null;
    }

    @Override
    public Map<String, String> getAttributeMap() {
        return _attrMap;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("[ ");
        // Entries follow the map's own iteration order, and the last one is also followed by ", ",
        // as in "[ dma=-2,  ]".
        for (Map.Entry<String, String> entry : _attrMap.entrySet()) {
            buf.append(entry.getKey()).append("=").append(entry.getValue()).append(", ");
        }
        buf.append(" ]");
        return buf.toString();
    }

    /**
     * 8 × 3,600,000 ms, returned for reserved and unrecognized timezone codes.
     */
    private static final Integer DEFAULT_OFFSET = 28800000;

    private static final Map<String, Integer> TZ_TO_OFFSET = new HashMap<String, Integer>();

    static {
        // Runs setTZOffset, which reads ONE_HOUR; that field is a compile-time constant, so its
        // later declaration still gives the correct value here.
        setTZOffset("GMT",          0);
        setTZOffset("GMT+1",        1);
        setTZOffset("GMT+2",        2);
        setTZOffset("GMT+3",        3);
        // Fractional hours are allowed: 3.5 gives 12,600,000 ms.
        setTZOffset("GMT+3.50",     3.5f);
        setTZOffset("GMT+4",        4);
        setTZOffset("GMT+4.50",     4.5f);
        setTZOffset("GMT+5",        5);
        setTZOffset("GMT+5.50",     5.5f);
        setTZOffset("GMT+5.75",     5.75f);
        setTZOffset("GMT+6",        6);
        setTZOffset("GMT+6.50",     6.5f);
        setTZOffset("GMT+7",        7);
        setTZOffset("GMT+8",        8);
        setTZOffset("GMT+9",        9);
        setTZOffset("GMT+9.50",     9.5f);
        setTZOffset("GMT+10",       10);
        setTZOffset("GMT+10.50",    10.5f);
        setTZOffset("GMT+11",       11);
        setTZOffset("GMT+11.50",    11.5f);
        setTZOffset("GMT+12",       12);
        setTZOffset("GMT+12.75",    12.75f);
        setTZOffset("GMT+13",       13);
        setTZOffset("GMT+14",       14);
        setTZOffset("GMT-1",        -1);
        setTZOffset("GMT-2",        -2);
        setTZOffset("GMT-3",        -3);
        setTZOffset("GMT-3.50",     -3.5f);
        setTZOffset("GMT-8",        -8);
        setTZOffset("GMT-9.50",     -9.5f);
        setTZOffset("GMT-11",       -11);
        setTZOffset("GMT-12",       -12);
        setTZOffset("EST",          -5);
        setTZOffset("CST",          -6);
        setTZOffset("MST",          -7);
        setTZOffset("PST",          -8);

        // special cases
        setTZOffset("EST+1",        -4);
        // PST-1 and PST-2 give -9 and -10 hours; PST-4 is stored as +12 hours, 43,200,000 ms.
        setTZOffset("PST-1",        -9);
        setTZOffset("PST-2",        -10);
        setTZOffset("PST-4",        12);
    }

    /**
     * Converts hours to milliseconds and truncates to int: 5.75 gives 20,700,000, and 14 gives
     * 50,400,000, well within int range.
     */
    private static void setTZOffset(String code, float timezoneOffset) {
        // convert the timezone offset to millis
        TZ_TO_OFFSET.put(code, (int) (timezoneOffset * ONE_HOUR));
    }

    /**
     * A reserved code (any case) returns the default without a warning. Other codes are matched
     * case-sensitively in the table. A null or unknown code logs a warning, increments a counter
     * named after the code ("null" for null), and returns the default.
     */
    static int getGMTOffsetInMillis(String code) {
        // translate the possible timezone codes
        if (VALUE_RESERVED.equalsIgnoreCase(code))
            return DEFAULT_OFFSET;

        Integer offset = TZ_TO_OFFSET.get(code);

        if (offset != null)
            return offset;

        LOGGER.warn("Invalid timzone format: " + code);
        DynamicCounter.increment("geoclient: bad timezone: " + code);

        return DEFAULT_OFFSET;
    }

    private static final int ONE_HOUR = 3600000;
}
