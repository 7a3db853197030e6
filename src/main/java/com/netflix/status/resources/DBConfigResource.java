/*
 * REST endpoint for database-backed properties. GET returns ConfigAdmin's JSON array text of the
 * DB properties. POST takes the record fields from query parameters, converts the country id to an
 * int, and returns ConfigAdmin's string result for adding the record.
 */
package com.netflix.status.resources;

import com.netflix.configadmin.ConfigAdmin;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * REST resource for reading and adding DB properties.
 * 
 */
@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_HTML })
@Path("/v1/platform/base/dbprops")
public class DBConfigResource {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getDbProps() {
	return ConfigAdmin.getDBPropertiesAsJsonArray();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public String getDbProps(@QueryParam("appid") String appId, @QueryParam("countryid") String strCountryId ,
	    @QueryParam("env") String env, @QueryParam("sid") String sid, @QueryParam("name") String name,
	    @QueryParam("value") String value, @QueryParam("loginName") String updatedBy) {
        // countryId stays 0 whenever "countryid" is absent or not an integer, for example "abc",
        // because parseInt throws in both cases and the exception is swallowed.
        int countryId = 0;
    	try {
    	    countryId = Integer.parseInt(strCountryId);
    	} catch(Exception exc) {
    	    //ignore
    	}
    	return ConfigAdmin.addNetflixPropertiesRecord(appId, countryId, env, sid, name, value, updatedBy);
    }
}
