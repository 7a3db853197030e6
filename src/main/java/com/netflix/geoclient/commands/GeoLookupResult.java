/*
 * Holds one lookup outcome that cannot change: the geo data, the policy status and the path that
 * produced it. The constructor rejects nulls, so none of the three getters returns null.
 */
package com.netflix.geoclient.commands;

import com.google.common.base.Preconditions;
import com.netflix.geoclient.GeoData;
import com.netflix.geoclient.GeoPolicy;

public class GeoLookupResult {
    /**
     * NATIVE is set by GeoLookupCommand. SAAS, REQUEST_FALLBACK and PROPERTY_FALLBACK are set by
     * GeoLookupFallbackCommand.
     */
    public enum Source {
        NATIVE,
        SAAS,
        REQUEST_FALLBACK,
        PROPERTY_FALLBACK
    }

    private final GeoData geoData;
    private final GeoPolicy.Status geoStatus;
    private final Source source;

    public GeoLookupResult(GeoData geoData, GeoPolicy.Status geoStatus, Source source) {
        Preconditions.checkNotNull(geoData, "GeoData cannot be null");
        Preconditions.checkNotNull(geoStatus, "GeoPolicy.Status cannot be null");
        Preconditions.checkNotNull(source, "Source cannot be null");

        this.geoData = geoData;
        this.geoStatus = geoStatus;
        this.source = source;
    }

    public GeoData getGeoData() {
        return geoData;
    }

    public GeoPolicy.Status getGeoStatus() {
        return geoStatus;
    }

    public Source getSource() {
        return source;
    }
}
