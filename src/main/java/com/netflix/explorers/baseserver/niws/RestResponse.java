/*
 * Wraps one client response and converts its body into a JSON object, a JSON array, a JAXB-bound
 * object or a string. Each as* method checks the status and reads the raw entity stream. In
 * finally it closes the stream and calls release, so an instance can be converted only once.
 * release nulls the wrapped response.
 */
package com.netflix.explorers.baseserver.niws;

import com.netflix.niws.client.IClientResponse;
import com.sun.jersey.api.json.JSONJAXBContext;
import com.sun.jersey.api.json.JSONUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBContext;

import org.apache.commons.io.IOUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestResponse {
    
    private static Logger LOG = LoggerFactory.getLogger(RestResponse.class);
    
    private IClientResponse response;
    
    public RestResponse(IClientResponse response) {
        this.response = response;
    }
    
    public JSONObject asJsonObject() throws Exception {
        InputStream is = null;
        try {
            if (this.response == null) {
                throw new Exception("Response is null");
            }
            // Any status other than exactly 200 fails, so 201 or 204 also throw, with a message
            // such as "404 calling" followed by the requested URI.
            if (this.response.getStatus() != 200) {
                throw new Exception(Integer.toString(this.response.getStatus()) + " calling " + this.response.getRequestedURI().toString());
            }
            // The header is compared case-insensitively against application/json as a whole, so
            // application/json; charset=UTF-8 fails this check.
            if (!MediaType.APPLICATION_JSON.equalsIgnoreCase(this.response.getHeaders().getFirst("Content-Type"))) {
                throw new Exception("Error calling " +this.response.getRequestedURI().toString() +  ".  Bad content type " + this.response.getHeaders().getFirst("Content-Type"));
            }

            is = this.response.getRawEntity();
            return new JSONObject(IOUtils.toString(is));
        }
        finally {
            // Close errors are swallowed so they cannot replace the parsed result or an exception
            // already in flight; release runs after the close either way.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            this.release();
        }

    }
    
    public JSONArray asJsonArray() throws Exception {
        InputStream is = null;
        try {
            // On a non-200 status the error body, if any, is logged at warn before throwing, and
            // finally closes the stream opened here.
            if (this.response.getStatus() != 200) {
                if (this.response.hasEntity()) {
                    is = this.response.getRawEntity();
                    LOG.warn(IOUtils.toString(is));
                }
                throw new Exception(Integer.toString(this.response.getStatus()) + " calling " + this.response.getRequestedURI().toString());
            }
            if (!MediaType.APPLICATION_JSON.equalsIgnoreCase(this.response.getHeaders().getFirst("Content-Type"))) {
                throw new Exception("Error calling " + this.response.getRequestedURI().toString() + ".  Bad content type " + this.response.getHeaders().getFirst("Content-Type"));
            }

            is = this.response.getRawEntity();
            return new JSONArray(IOUtils.toString(is));

        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            this.release();
        }

    }
    
    public <T> T asJaxbEntity(JAXBContext jaxbContext, Class<T> clazz) throws Exception {
        InputStream is = null;
        try {
            if (this.response.getStatus() != 200) {
                throw new Exception(Integer.toString(this.response.getStatus()) + " calling " + this.response.getRequestedURI().toString());

            }
            Object responseObj = null;
            // With no entity, responseObj stays null and the method returns null.
            if (this.response.hasEntity()) {
                // Parses the body as JSON through a Jersey unmarshaller built on the caller's JAXB
                // context; unlike the JSON methods, this method checks no content type.
                JSONUnmarshaller jsonUnmarshaller = JSONJAXBContext.getJSONUnmarshaller(jaxbContext.createUnmarshaller(), jaxbContext);

                is = this.response.getRawEntity();
                String responseString = IOUtils.toString(is);

                responseObj = jsonUnmarshaller.unmarshalFromJSON(new StringReader(responseString), clazz);
            }
            return (T)responseObj;
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            this.release();
        }
    }
    
    public String asString() throws Exception {
        InputStream is = null;
        try {
            if (this.response.getStatus() != 200) {
                throw new Exception(Integer.toString(this.response.getStatus()) + " calling " + this.response.getRequestedURI().toString());
            }
            
            // A 200 response without an entity yields null, not an empty string.
            if (this.response.hasEntity()) {
                is = this.response.getRawEntity();
                return IOUtils.toString(is);
            }
            else {
                return null;
            }
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            this.release();
        }

    }
    
    /**
     * Nulling the field makes repeated calls no-ops, so both the as* methods and callers can call
     * it.
     */
    public void release() {
        if (this.response != null) {
            this.response.releaseResources();
            this.response = null;
        }
    }
}
