/*
 * Holds one configuration property as a persistence entity and as an XML or JSON payload. It
 * carries a key and value, ten scope fields (appId, env, region, serverId, stack, countries, asg,
 * cluster, ami, zone), and update and canary metadata. getCompositeKey joins the key and scope
 * into one pipe-delimited string, and PropertyUtils.getPropertyFromPropertyId parses that same
 * layout back. equals and hashCode both rest on propertyId, value and the composite key, so
 * metadata such as ttl, ts or updatedBy never affect equality.
 */
package com.netflix.hermes.platformserviceclient;

import com.netflix.niws.IPayload;
import com.netflix.niws.PayloadConverter;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Property data as POJO
 */
@XStreamAlias("property")
@Consumes( { MediaType.APPLICATION_XML })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@PayloadConverter("com.netflix.hermes.platformserviceclient.XStreamPayloadConverter")
@Entity

public class Property implements IPayload {
	// Primary key of the entity; it is kept apart from the composite key and compared on its own
	// in equals.
	@Id
	private String propertyId;

	@Column(name = "key", nullable = false)
	private String key;

	@Column(name = "value", nullable = false)
	private String value;

	@Column(name = "serverId")
	private String serverId;

	@Column(name = "asg")
	private String asg;

	@Column(name = "cluster")
	private String cluster;

	@Column(name = "appId")
	private String appId;

	@Column(name = "ami")
	private String ami;

	@Column(name = "env")
	private String env;

	@Column(name = "countries")
	private String countries;

	@Column(name = "stack")
	private String stack;

	@Column(name = "zone")
	private String zone;

	@Column(name = "region")
	private String region;

	@Column(name = "updatedBy")
	private String updatedBy;

	@Column(name = "source")
	private String sourceOfUpdate;

	// The external id of the change management ticket associated with this property update
	@Column(name = "cmcTicket")
	private String cmcTicket;

	// Constraints for this property
	@Column(name = "constraints")
	private String constraints;

	// Integer rather than int so an unset ttl stays null; toString then prints it as empty.
	@Column(name = "ttl")
	private Integer ttl;

	@Column(name = "ts")
	private String ts;

	@Column(name = "comment")
	private String comment;

	// Wrapper type so the column can be null; isCreatedAsCanary turns that null into false.
	@Column(name = "createdAsCanary")
	private Boolean createdAsCanary;

	@Column(name = "rootPropertyId")
	private String rootPropertyId;

	@Column(name = "canaryInfo")
	private String canaryInfo;

	@Column(name = "email")
	private String email;

	@Column(name = "description")
	private String description;

	// No-arg constructor, as JPA needs; PropertyUtils also uses it and then fills fields through
	// setters.
	public Property(){

	}

	public String getPropertyId() {
		return propertyId;
	}

	public void setPropertyId(String id) {
		propertyId = id;
	}

	// Builds key plus six fixed pipe-separated positions, then the optional asg, cluster, ami and
	// zone parts, always in that order. Example: key "timeout", appId "api", env "prod", zone
	// "us-east-1a" and all else null gives "timeout|api|prod|||||zone=us-east-1a".
	public String getCompositeKey() {

		StringBuilder compositeKeyBuilder = new StringBuilder();
		// A null key is appended by StringBuilder as the text "null" rather than as empty.
		compositeKeyBuilder.append(key);

		// Null becomes empty so each of the six positions keeps its place; the result always has
		// at least seven pipe-separated parts, which the parser in PropertyUtils requires.
		compositeKeyBuilder.append("|").append(appId == null ? "" : appId);
		compositeKeyBuilder.append("|").append(env == null ? "" : env);
		compositeKeyBuilder.append("|").append(region == null ? "" : region);
		compositeKeyBuilder.append("|").append(serverId == null ? "" : serverId);
		compositeKeyBuilder.append("|").append(stack == null ? "" : stack);
		compositeKeyBuilder.append("|").append(countries == null ? "" : countries);

		// The named parts appear only when set, so two properties differing only in a null asg
		// compare on the shorter key.
		if (asg != null) {
			compositeKeyBuilder.append("|asg=").append(asg);
		}
		if (cluster != null) {
			compositeKeyBuilder.append("|cluster=").append(cluster);
		}
		if (ami != null) {
			compositeKeyBuilder.append("|ami=").append(ami);
		}
		if (zone != null) {
			compositeKeyBuilder.append("|zone=").append(zone);
		}

		return compositeKeyBuilder.toString();
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getEnv() {
		return env;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCountries() {
		return countries;
	}

	public void setCountries(String countries) {
		this.countries = countries;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	public String getTs() {
		return ts;
	}

	public void setTs(String ts) {
		this.ts = ts;
	}

	public String getStack() {
		return stack;
	}

	public void setStack(String stack) {
		this.stack = stack;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getSourceOfUpdate() {
		return sourceOfUpdate;
	}

	public void setSourceOfUpdate(String sourceOfUpdate) {
		this.sourceOfUpdate = sourceOfUpdate;
	}

	public final String getCmcTicket() {
		return cmcTicket;
	}

	public final void setCmcTicket(String cmcTicket) {
		this.cmcTicket = cmcTicket;
	}

	public final String getConstraints() {
		return constraints;
	}

	public final void setConstraints(String constraints) {
		this.constraints = constraints;
	}

	public Integer getTtl() {
		return ttl;
	}

	public void setTtl(Integer ttl) {
		this.ttl = ttl;
	}

	public String getAsg() {
		return asg;
	}

	public void setAsg(String asg) {
		this.asg = asg;
	}

	public String getCluster() {
		return cluster;
	}

	public void setCluster(String cluster) {
		this.cluster = cluster;
	}

	public String getAmi() {
		return ami;
	}

	public void setAmi(String ami) {
		this.ami = ami;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	// Null (never set, or loaded as null) reads as false.
	public boolean isCreatedAsCanary() {
		return (createdAsCanary != null) ? createdAsCanary : false;
	}

	// Takes a primitive, so once this setter is called the field can no longer be null.
	public void setCreatedAsCanary(boolean createdAsCanary) {
		this.createdAsCanary = createdAsCanary;
	}

	public String getRootPropertyId() {
		return rootPropertyId;
	}

	public void setRootPropertyId(String rootPropertyId) {
		this.rootPropertyId = rootPropertyId;
	}

	public String getCanaryInfo() {
		return canaryInfo;
	}

	public void setCanaryInfo(String canaryInfo) {
		this.canaryInfo = canaryInfo;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	// Mixes the same three inputs that equals compares, so equal objects always hash alike; fields
	// outside the composite key and value are ignored.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		String compositeKey = getCompositeKey();
		result = prime * result
		+ ((propertyId == null) ? 0 : propertyId.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		result = prime * result 
		+ ((compositeKey == null) ? 0 : compositeKey.hashCode());
		return result;
	}

	// Compares propertyId, then the composite key, then value. Because null scope fields become
	// empty in the composite key, a property with env null equals one with env "" if all else
	// matches. The instanceof test lets subclasses compare equal to a Property.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Property))
			return false;
		Property other = (Property) obj;
		if (propertyId == null) {
			if (other.propertyId != null)
				return false;
		} else if (!propertyId.equals(other.propertyId))
			return false;
		String compositeKey = getCompositeKey();
		String otherCompositeKey = other.getCompositeKey();
		if (compositeKey == null) {
			if (otherCompositeKey != null)
				return false;
		} 
		else if (!compositeKey.equals(otherCompositeKey))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	// Lists every field with null shown as empty; the composite key itself is not included.
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("propertyId: ").append(propertyId == null ? "" : propertyId);
		sb.append("; key: ").append(key == null ? "" : key);
		sb.append("; value: ").append(value == null ? "" : value);

		sb.append("; appId: ").append(appId == null ? "" : appId);
		sb.append("; serverId: ").append(serverId == null ? "" : serverId);
		sb.append("; asg: ").append(asg == null ? "" : asg);
		sb.append("; ami: ").append(ami == null ? "" : ami);
		sb.append("; cluster: ").append(cluster == null ? "" : cluster);
		sb.append("; env: ").append(env == null ? "" : env);
		sb.append("; countries: ").append(countries == null ? "" : countries);
		sb.append("; stack: ").append(stack == null ? "" : stack);
		sb.append("; zone: ").append(zone == null ? "" : zone);
		sb.append("; region: ").append(region == null ? "" : region);

		sb.append("; updatedBy: ").append(updatedBy == null ? "" : updatedBy);
		sb.append("; sourceOfUpdate: ").append(sourceOfUpdate == null ? "" : sourceOfUpdate);
		sb.append("; cmcTicket: ").append(cmcTicket == null ? "" : cmcTicket);
		sb.append("; constraints: ").append(constraints == null ? "" : constraints);
		sb.append("; ttl: ").append(ttl == null ? "" : ttl.toString());
		sb.append("; ts: ").append(ts == null ? "" : ts);

		sb.append("; comment: ").append(comment == null ? "" : comment);

		sb.append("; createdAsCanary: ").append(createdAsCanary == null ? "" : createdAsCanary);
		sb.append("; rootPropertyId: ").append(rootPropertyId == null ? "" : rootPropertyId);
		sb.append("; canaryInfo: ").append(canaryInfo == null ? "" : canaryInfo);
		sb.append("; email: ").append(email == null ? "" : email);
		sb.append("; description: ").append(description == null ? "" : description);
		return sb.toString();
	}
}
