/*
 * Wraps the attributes of another GeoData and marks the result as either a fallback or an
 * override; exactly one of isFallback and isOverriden is true. The fallback factories start from
 * DefaultGeoData's defaults for a country and carry no forced status or reason. The public
 * constructor makes an override that may carry a forced status, which GeoPolicyImpl.checkLocation
 * returns in place of its country rule.
 */
package com.netflix.geoclient;

import com.netflix.type.ISOCountry;

public class OverridenGeoData extends GeoDataImpl {
    private final boolean _isFallback;
    private final boolean _isOverriden;
    private final String _overrideReason;
    private final GeoPolicy.Status _forcedCountryStatus;

    /**
     * Create a "fallback" OverridenGeoData with the given country and the
     * fallback flag set to <code>true</code>
     * 
     * @param fallbackCountry
     * @return fallback override data
     */
    public static GeoData createFallback(ISOCountry fallbackCountry) {
        return new OverridenGeoData(
                DefaultGeoData.getInstance().getDefaultData(fallbackCountry), null, null, true, null, null);
    }

    public static GeoData createFallback(ISOCountry fallbackCountry, String realIPAddr) {
        return new OverridenGeoData(
                DefaultGeoData.getInstance().getDefaultData(fallbackCountry), realIPAddr, null, true, null, null);
    }

    public OverridenGeoData(GeoData copy, String realIPAddr, ISOCountry realCountry,
            GeoPolicy.Status forcedCountryStatus, String reason) {
        this(copy, realIPAddr, realCountry, false, forcedCountryStatus, reason);
    }

    private OverridenGeoData(GeoData copy, String realIPAddr, ISOCountry realCountry,
            boolean isFallback, GeoPolicy.Status forcedCountryStatus, String overrideReason) {
        super(copy.getAttributeMap());
        this._isFallback = isFallback;
        // The two flags are always opposites.
        this._isOverriden = !isFallback;
        this._forcedCountryStatus = forcedCountryStatus;
        this._overrideReason = overrideReason;
        // real_country and real_ipaddress are added only when given; is_fallback is always written
        // as "true" or "false".
        if (realCountry != null) {
            this._attrMap.put("real_country", realCountry.getId());
        }
        if (realIPAddr != null) {
            this._attrMap.put("real_ipaddress", realIPAddr);
        }
        this._attrMap.put("is_fallback", Boolean.toString(isFallback));
    }

    public GeoPolicy.Status getForcedCountryStatus() {
        return this._forcedCountryStatus;
    }

    @Override
    public boolean isOverriden() {
        return _isOverriden;
    }

    @Override
    public boolean isFallback() {
        return _isFallback;
    }

    @Override
    public String getOverrideReason() {
        return this._overrideReason;
    }
}
