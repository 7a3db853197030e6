/*
 * Persistent record of one country's geo metadata: id, status code, description, contract country,
 * audit user and creation and update timestamps. The same object maps to a database table through
 * JPA, serialises to JSON and, under the element name "country", to XML through a custom XStream
 * converter. Outside toString it holds no logic, only plain getters and setters.
 */
package com.netflix.geoclient.dao;

import com.netflix.geoclient.GeoPolicy;
import com.netflix.geoclient.utils.Converters;
import com.netflix.niws.IPayload;
import com.netflix.niws.PayloadConverter;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Unknown JSON properties are ignored on read, and null fields are left out on write.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
@XStreamAlias("country")
@XStreamConverter(Converters.CountryConverter.class)
@PayloadConverter(value="com.netflix.niws.XStreamPayloadConverter")
@Entity(name="GeoCountryMetadata")
public class GeoCountryMetadata implements IPayload {
    @Id
    @Column(name="id")
    private String id;
    /**
     * A numeric code that toString turns into a GeoPolicy.Status.
     */
    @Column(name="STATUS")
    private Integer status;
    @Column(name="DESCRIPTION")
    private String description;
    /**
     * Creation and update times are kept as Long values.
     */
    @Column(name="CREATE_TS")
    private Long createTS;
    @Column(name="LAST_UPDATE_TS")
    private Long lastUpdateTS;
    @Column(name="CONTRACT_COUNTRY")
    private String contractCountry;
    @Column(name="UPDATED_BY")
    private String updatedBy;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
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

    public String getContractCountry() {
        return contractCountry;
    }

    public void setContractCountry(String contractCountry) {
        this.contractCountry = contractCountry;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    /**
     * Always prints the id, even when it is null, and adds status, description, contract country
     * and updater only when non-null; the timestamps are not printed. Example: id "US" with status
     * set and everything else null prints "GeoCountryMetadata(id: US, status: ...)".
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("GeoCountryMetadata(");
        buf.append("id: ").append(id);
        if (status != null) {
            buf.append(", status: ").append(GeoPolicy.Status.valueOf(status.intValue()));
        }
        if (description != null) {
            buf.append(", description: ").append(description);
        }
        if (contractCountry != null) {
            buf.append(", contractCountry: ").append(contractCountry);
        }
        if (updatedBy != null) {
            buf.append(", updatedBy: ").append(updatedBy);
        }

        buf.append(')');
        return buf.toString();
    }
}
