/*
 * Holds an error answer from the property service: a numeric code and a message. XStream maps it
 * to the element name error, using the converter class named in the annotation. The JAX-RS
 * annotations declare XML in, and XML or JSON out. The fields are set only through the
 * two-argument constructor; there are no setters.
 */
package com.netflix.hermes.platformserviceclient;

import java.io.Serializable;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import com.netflix.niws.IPayload;
import com.netflix.niws.PayloadConverter;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The error the property service answers with: 4001 exists, 4002 invalid, 4004 not found.
 */
@XStreamAlias("error")
@Consumes({ MediaType.APPLICATION_XML })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@PayloadConverter("com.netflix.hermes.platformserviceclient.XStreamPayloadConverter")
public class ErrorResponse implements IPayload, Serializable {

	private static final long serialVersionUID = -3412917390562137045L;

	private int errorCode;
	private String errorMsg;

	public ErrorResponse() {
	}

	public ErrorResponse(int errorCode, String errorMsg) {
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
