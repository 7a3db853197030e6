/*
 * Holds one geo override record: an ID, an override type and a string country code, with optional
 * status, region, ASN, reason, author and timestamps. It is mapped to the GeoOverrides table and
 * serialized through XStream and Jackson. getForcedCountry and getForcedCountryStatus turn the
 * stored country string and integer status into typed values, and isValid checks that both
 * convert. equals, hashCode and compareTo use only the id, so the id must be set before an
 * instance is put in a hash set or a sorted collection.
 */
package com.netflix.geoclient.dao;

import com.netflix.geoclient.GeoPolicy;
import com.netflix.geoclient.utils.Converters;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.IPayload;
import com.netflix.niws.PayloadConverter;
import com.netflix.type.ISOCountry;
import com.netflix.type.NFCountry;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * 
 * Representation of a country override, mapping a type to a country 
 *
 */
@JsonIgnoreProperties( ignoreUnknown=true )
@JsonSerialize( include=JsonSerialize.Inclusion.NON_NULL )
@XStreamAlias("override")
@XStreamConverter(value=Converters.OverrideConverter.class)
@PayloadConverter(value="com.netflix.niws.XStreamPayloadConverter")
@Entity( name="GeoOverrides" )
public class GeoOverride implements IPayload, Comparable<GeoOverride>
{
    private static final ILog LOGGER = LogManager.getLogger( GeoOverride.class );

    /**
     * Primary key; it is also the only field that equality, hashing and ordering look at.
     */
    @Id @Column( name="id" )
    private String id;

    @Column( name="OVERRIDE_BY_TYPE" )
    private String type;

    @Column( name="COUNTRY_OVERRIDE" )
    private String country;

    /**
     * Stored as an integer code; getForcedCountryStatus and toString turn it into a
     * GeoPolicy.Status through GeoPolicy.Status.valueOf.
     */
    @Column( name="COUNTRY_STATUS_OVERRIDE" )
    private Integer countryStatus;

    @Column( name="UPDATED_BY" )
    private String updatedBy;

    /**
     * toString reads this and the other timestamp fields as epoch milliseconds when it builds Date
     * values.
     */
    @Column( name="EXP_TS" )
    private Long expirationTS;

    @Column( name="CREATE_TS" )
    private Long createTS;

    @Column( name="LAST_UPDATE_TS" )
    private Long lastUpdateTS;

    @Column( name="REASON" )
    private String reason;

    @Column( name = "ASN_OVERRIDE" )
    private String asn;

    @Column( name = "REGION_CODE_OVERRIDE" )
    private String regionCode;

    public GeoOverride() {}

    public String getId() {
        return id;
    }

    public void setId(String typeId) {
        this.id = typeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Integer getCountryStatus()
    {
        return countryStatus;
    }

    public void setCountryStatus(Integer status)
    {
        this.countryStatus = status;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String login) {
        this.updatedBy = login;
    }

    public Long getCreateTS() {
        return createTS;
    }

    public void setCreateTS(Long createTimestamp) {
        this.createTS = createTimestamp;
    }

    public Long getLastUpdateTS() {
        return lastUpdateTS;
    }

    public void setLastUpdateTS(Long updateTimestamp) {
        this.lastUpdateTS = updateTimestamp;
    }

    public Long getExpirationTS() {
        return expirationTS;
    }

    public void setExpirationTS(Long exp) {
        this.expirationTS = exp;
    }

    @JsonIgnore
    public ISOCountry getForcedCountry()
    {
        // Looks up the stored country string as an NFCountry; isValid treats a null result as
        // invalid.
        return NFCountry.findInstance( getCountry() );
    }

    @JsonIgnore
    public GeoPolicy.Status getForcedCountryStatus()
    {
        // When no status is stored, this returns null and does not look up a status.
        return (countryStatus != null) ? GeoPolicy.Status.valueOf(countryStatus) : null;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getAsn() {
        return asn;
    }

    public void setAsn( String asnCode )
    {
        this.asn = asnCode;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    @JsonIgnore
    public boolean isValid()
    {
        try
        {
            // The record is valid when the id is set, the country resolves, and any stored status
            // maps to a Status; a null status passes this check.
            return getId() != null
                && getForcedCountry() != null
                && ( countryStatus == null
                     || GeoPolicy.Status.valueOf(countryStatus) != null );
        }
        catch (Throwable t) {
            // Any error thrown while converting the country or status is logged at debug level and
            // makes the record invalid; it is not passed on to the caller.
            LOGGER.debug("Invalid country override: " + t.getMessage());
            return false;
        }
    }

    @Override
    public boolean equals( Object o )
    {
        if (o == this) return true;
        // Only the ids are compared, so two overrides with the same id but different countries
        // count as equal.
        if (o instanceof GeoOverride) return ((GeoOverride)o).getId().equals( this.getId() );
        return false;
    }

    @Override
    public int hashCode()
    {
        return getId().hashCode();
    }

    public int compareTo(GeoOverride o)
    {
        // A null argument gives -1, which sorts this instance before it; otherwise the order is
        // the string order of the ids.
        return o == null ? -1 : getId().compareTo( o.getId() );
    }

    @Override
    public String toString()
    {
        // The id, type and country are always printed, even when null; the fields appended below
        // are printed only when they are non-null.
        final StringBuilder buf = new StringBuilder("GeoOverride(id: " + this.id);
        buf.append(", type: ").append(this.type)
            .append(", country: ").append(this.country);
        if (this.countryStatus != null) {
            buf.append(", countryStatus: ").append(GeoPolicy.Status.valueOf(this.countryStatus));
        }
        if (this.regionCode != null) {
            buf.append(", regionCode: ").append(this.regionCode);
        }
        if (this.asn != null) {
            buf.append(", asn: ").append(this.asn);
        }
        if (this.reason != null) {
            buf.append(", reason: ").append(this.reason);
        }
        if (this.updatedBy != null) {
            buf.append(", updatedBy: ").append(this.updatedBy);
        }
        if (this.lastUpdateTS != null) {
            buf.append(", lastUpdateTS: ").append(new Date( this.lastUpdateTS ));
        }
        if (this.createTS != null) {
            buf.append(", createTS: ").append(new Date( this.createTS ));
        }
        if (this.expirationTS != null) {
            buf.append(", expirationTS: ").append( new Date( this.expirationTS ));
        }
        buf.append(')');
        return buf.toString();
    }
}
