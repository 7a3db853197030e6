/*
 * Serves HTML pages and JSON actions for editing application properties held through ConfigAdmin.
 * The GET and the first POST only render FreeMarker templates from a small model map. Deletes and
 * JSON sets call ConfigAdmin directly, scoped to the app id and environment that
 * NetflixConfiguration reports, and return the result in a 200 response.
 */
package com.netflix.explorers.baseserver.resources;

import com.netflix.config.NetflixConfiguration;
import com.netflix.configadmin.ConfigAdmin;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.sun.jersey.api.view.Viewable;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * HTML is the default media type for the class; the delete method and the JSON set method override
 * it with JSON.
 */
@Path("/baseserver/dbprops")
@Produces(MediaType.TEXT_HTML)
public class DbPropsResource {
    private ILog LOG = LogManager.getLogger(BaseServerResource.class);

    @GET
    public Viewable showIndex(@QueryParam("id") @DefaultValue("") String id) {
        LOG.info("dbprops");

        // The id defaults to an empty string when the query parameter is absent, so the template
        // always receives a non-null id.
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("id", id);
        return new Viewable("/baseserver/dbprops/index.ftl", model);
    }

    @POST
    public Viewable createProperty() {
        Map<String, Object> model = new HashMap<String, Object>();
        return new Viewable("/baseserver/dbprops/create.ftl", model);
    }

    @POST
    @Path("{name}")
    public Viewable editProperty(@PathParam("name") String name, @QueryParam("id") @DefaultValue("") String id) throws Exception {
        LOG.info("View property: " + name);

        // The edit template gets both the property name from the path and the optional id.
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("name", name);
        model.put("id", id);
        if (id.isEmpty()) {

        }

        return new Viewable("/baseserver/dbprops/edit.ftl", model);
    }

    @DELETE
    @Path("{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteProperty(@PathParam("name") String name, @QueryParam("id") @DefaultValue("") String id) throws Exception {
        // The record is chosen by app id, environment and property name, with 0 and null passed
        // for the remaining arguments; the body is whatever ConfigAdmin returns.
        return Response.ok(ConfigAdmin.deleteNetflixPropertiesRecord(NetflixConfiguration.getAppId(), 0, NetflixConfiguration.getEnvironment(), null, name)).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setProperty(
            @QueryParam("id") @DefaultValue("") String id,
            @FormParam("property-name") String propertyName,
            @FormParam("property-value") String propertyValue) throws Exception {
        // The name and value come from form fields rather than JSON, and the record is added under
        // the same app id and environment scope as deletes.
        return Response.ok(ConfigAdmin.addNetflixPropertiesRecord(NetflixConfiguration.getAppId(), 0, NetflixConfiguration.getEnvironment(), null, propertyName, propertyValue, null)).build();
    }
}
