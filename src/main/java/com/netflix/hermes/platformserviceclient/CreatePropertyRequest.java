/*
 * Holds a request to create a named property with a value, environment, author, source of update
 * and cmcTicket, optionally scoped by appId, stack, region, countries and serverId. The
 * XStreamAlias annotations give each field its serialized element name, and the PayloadConverter
 * annotation points to XStreamPayloadConverter for turning the object into a payload. The first
 * six fields have plain setters, while the five scope setters skip an empty string and keep
 * whatever value the field already held.
 */
package com.netflix.hermes.platformserviceclient;

import com.netflix.niws.IPayload;
import com.netflix.niws.PayloadConverter;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * This object allows users to create a property with a given name and value
 * 
 *
 */

@XStreamAlias("property")
@Produces({MediaType.APPLICATION_JSON })
@PayloadConverter("com.netflix.hermes.platformserviceclient.XStreamPayloadConverter")
public class CreatePropertyRequest implements IPayload{

	@XStreamAlias("key")
	private String key;
	@XStreamAlias("value")
	private String value;
	@XStreamAlias("env")
	private String env;
	@XStreamAlias("updatedBy")
	private String updatedBy;
	@XStreamAlias("sourceOfUpdate")
	private String sourceOfUpdate;
	@XStreamAlias("cmcTicket")
	private String cmcTicket;
	/**
	 * The following fields are only set by their setters when the value is not empty
	 */
	@XStreamAlias("appId")
	private String appId;
	@XStreamAlias("stack")
	private String stack;
	
	@XStreamAlias("region")
	private String region;

	@XStreamAlias("countries")
	private String countries;

	@XStreamAlias("serverId")
	private String serverId;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getEnv() {
		return env;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public String getSourceOfUpdate() {
		return sourceOfUpdate;
	}

	public String getCmcTicket() {
		return cmcTicket;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public void setUpdatedBy(String user) {
		this.updatedBy = user;
	}

	public void setSourceOfUpdate(String sourceOfUpdate) {
		this.sourceOfUpdate = sourceOfUpdate;
	}

	public void setCmcTicket(String cmcTicket) {
		this.cmcTicket = cmcTicket;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		// An empty string leaves the field unchanged, so setAppId("") after setAppId("app") keeps
		// "app"; null does not match the check and is stored.
		if(isEmptyString(appId)){
			return;
		}
		this.appId = appId;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		if(isEmptyString(region)){
			return;
		}
		this.region = region;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		if(isEmptyString(serverId)){
			return;
		}
		this.serverId = serverId;
	}

	public String getStack() {
		return stack;
	}

	public void setStack(String stack) {
		if(isEmptyString(stack)){
			return;
		}
		this.stack = stack;
	}

	public String getCountries() {
		return countries;
	}

	public void setCountries(String countries) {
		if(isEmptyString(countries)){
			return;
		}
		this.countries = countries;
	}
	
	// True only for a non-null "" value; null and every other string, including whitespace such as
	// " ", give false.
	private boolean isEmptyString(String input){
		return input != null && "".equals(input); 	
	}
}
