/*
 * Wraps a list of Property entries and an optional error message as an XML or JSON payload, with
 * XStreamAlias naming the root element "persistedproperties" and its two fields.
 */
package com.netflix.hermes.platformserviceclient;

import com.netflix.niws.IPayload;
import com.netflix.niws.PayloadConverter;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@XStreamAlias("persistedproperties")
@Consumes({ MediaType.APPLICATION_XML })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@PayloadConverter("com.netflix.hermes.platformserviceclient.XStreamPayloadConverter")
public class PersistedProperties implements IPayload, Serializable {
	
	private static final long serialVersionUID = 6471541527310481549L;
	// Starts as an empty list, so a default-constructed instance returns an empty list rather than
	// null; the list constructor and the setter replace it with the caller's reference.
	@XStreamAlias("properties")
	List<Property> propertiesList = new ArrayList<Property>();
	
	@XStreamAlias("error")
	String error = null;
	
	public PersistedProperties(){
		
	}
	
	public PersistedProperties(List<Property> list){
		propertiesList = list;
	}
	
	public List<Property> getPropertiesList() {
		return propertiesList;
	}
	
	public void setPropertiesList(List<Property> propertiesList) {
		this.propertiesList = propertiesList;
	}

	public String getError() {
		return error;
	}
	
	public void setError(String error) {
		this.error = error;
	}
}
