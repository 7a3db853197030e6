/*
 * Carries only the fields sent when a property value is put or updated: id, value, who updated it,
 * the source of the update and the cmcTicket. It is written through XStreamPayloadConverter under
 * the same "property" element name that Property uses.
 */
package com.netflix.hermes.platformserviceclient;

import com.netflix.niws.IPayload;
import com.netflix.niws.PayloadConverter;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The annotations below apply to the class; unlike Property, it declares only JSON output.
 */
@XStreamAlias("property")
@Produces(MediaType.APPLICATION_JSON)
@PayloadConverter("com.netflix.hermes.platformserviceclient.XStreamPayloadConverter")

/**
 * Property data as POJO:
 * The object is used for putting/updating property data
 *
 */
public class UpdatePropertyRequest implements IPayload {
	@XStreamAlias("propertyId")
	private String propertyId;

	@XStreamAlias("value")
	private String value;

	@XStreamAlias("updatedBy")
	private String updatedBy;

	/**
	 * Serialized as "sourceOfUpdate", whereas PropertyUtils writes the same data to JSON as
	 * "source".
	 */
	@XStreamAlias("sourceOfUpdate")
	private String sourceOfUpdate;

	// The external id of the change management ticket associated with this property update
	@XStreamAlias("cmcTicket")
	private String cmcTicket;

	public String getPropertyId() {
		return propertyId;
	}

	public String getValue() {
		return value;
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

	public void setPropertyId(String propertyId) {
		this.propertyId = propertyId;
	}

	public void setValue(String value) {
		this.value = value;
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
}
