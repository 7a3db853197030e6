/*
 * Wraps a list of GeoOverride objects as the overrides payload for XStream, using
 * OverrideResponseConverter; toString prints the list.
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

@XStreamAlias("overrides")
@XStreamConverter(value=Converters.OverrideResponseConverter.class)
@PayloadConverter(value="com.netflix.niws.XStreamPayloadConverter")
public class GeoOverrideResponse implements IPayload
{
    /**
     * Implicit, so each override element sits directly under overrides with no wrapper element.
     * The list starts empty, so getOverrides and toString work even if setOverrides is never
     * called.
     */
    @XStreamImplicit
    private List<GeoOverride> overrides = Collections.emptyList();

    public GeoOverrideResponse()
    {
    }

    public void setOverrides(List<GeoOverride> overrides)
    {
        this.overrides = overrides;
    }

    public List<GeoOverride> getOverrides() {
        return this.overrides;
    }

    @Override
    public String toString() {
        return this.overrides.toString();
    }
}
