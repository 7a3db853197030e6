/*
 * Wraps a list of country metadata records as one payload whose XML root is "countries", with each
 * record written directly under it because of the implicit list.
 */
package com.netflix.geoclient.dao;

import com.netflix.geoclient.utils.Converters;
import com.netflix.niws.IPayload;
import com.netflix.niws.PayloadConverter;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.Collections;
import java.util.List;

@XStreamAlias("countries")
@XStreamConverter(Converters.OverrideResponseConverter.class)
@PayloadConverter(value="com.netflix.niws.XStreamPayloadConverter")
public class GeoCountryMetadataResponse implements IPayload {
    /**
     * Starts as an empty list, so getCountries and toString work before any setter call.
     */
    @XStreamImplicit
    private List<GeoCountryMetadata> countries = Collections.emptyList();

    public void setCountries(List<GeoCountryMetadata> countries) {
        this.countries = countries;
    }

    public List<GeoCountryMetadata> getCountries() {
        return countries;
    }

    @Override
    public String toString() {
        return countries.toString();
    }
}
