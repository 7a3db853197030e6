/*
 * Reads, sets and clears configuration properties, either on this process or on another instance
 * named by an id query parameter. An empty id selects local mode, which works on
 * NetflixConfiguration runtime overrides. A non-empty id is resolved through discovery to a
 * hostname, and the request is forwarded over HTTP with RestOperations to that host on port 8077.
 * getHostnameFromInstanceId is the shared step for every remote path; it turns an unknown id into
 * a 404.
 */
package com.netflix.explorers.baseserver.resources;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.config.NetflixConfiguration;
import com.netflix.config.utils.Pair;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.explorers.baseserver.model.Property;
import com.netflix.explorers.baseserver.model.PropertySource;
import com.netflix.explorers.baseserver.niws.RestOperations;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.NiwsClientConfig;
import com.sun.jersey.api.view.Viewable;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/baseserver/props")
@Produces(MediaType.TEXT_HTML)
public class PropsResource {
    private ILog LOG = LogManager.getLogger(PropsResource.class);

    @GET
    public Viewable showIndex(@QueryParam("id") @DefaultValue("") String id) {
        LOG.debug("");

        // With an empty id no discovery lookup is made and instance_hostname is an empty string;
        // an unknown id ends the request with 404 before the page renders.
        return new Viewable(
                "/baseserver/props/index.ftl",
                new ImmutableMap.Builder<String, Object>().put("id", id).put("instance_hostname", this.getHostnameFromInstanceId(id)).build());
    }

    @DELETE
    @Path("{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteProperty(@PathParam("name") String name, @QueryParam("id") @DefaultValue("") String id) throws Exception {
        LOG.debug("");
        // Only local deletes are carried out. A remote id gets a JSON error with status 403,
        // because status() replaces the 200 set by ok() while keeping the entity.
        if (id.isEmpty()) {
            NetflixConfiguration.getInstance().clearRuntimeOverrideProperty(name);
            return Response.ok(new JSONObject().put("success","true").toString()).build();
        } else {
            return Response.ok(new JSONObject().put("error","Delete of remote property not supported yet").toString())
                    .status(Response.Status.FORBIDDEN).build();
        }
    }
    
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setProperty(Property property, @QueryParam("id") @DefaultValue("") String id, @QueryParam("jsonp") @DefaultValue("") String jsonp) throws Exception {
        LOG.debug(property.toString());

        // Local failures are reported per property name in the body with status 200. A success
        // gives {"name":{"success":true}}; a failure gives success false plus the exception
        // message.
        if (id.isEmpty()) {
            JSONObject response = new JSONObject();
            try {
                NetflixConfiguration.getInstance().setRuntimeOverrideProperty(property.getName(), property.getValue());
                response.put(property.getName(), new JSONObject().put("success", true));
                LOG.debug("Setting local property " + property.getName() + "=" + property.getValue());
            }
            catch (Exception e) {
                LOG.error(e);
                response.put(property.getName(), new JSONObject().put("success",false).put("error", e.getMessage()));
            }
            return Response.ok(response.toString()).build();
        } else {
            // First try the new format
            try {
                // Both attempts post with up to 2 automatic retries and pass the remote JSON reply
                // through. Any exception from the first attempt, including an error reply or a
                // parse failure, triggers a second post with the body wrapped as
                // {"property":{"name":...,"value":...}}. An exception from that second post
                // propagates to the caller.
                return Response
                        .ok(
                                RestOperations.post()
                                        .withConfigProperty(NiwsClientConfig.NiwsClientConfigKey.MaxAutoRetries, 2)
                                        .withUrl("http://" + this.getHostnameFromInstanceId(id) + ":8077/baseserver/props")
                                        .withHeader("Content-Type", MediaType.APPLICATION_JSON)
                                        .withRequestEntity(property)
                                        .callAndGetResponse()
                                        .asJsonObject()
                                        .toString())
                        .build();
            } catch (Exception e) {
                // if that failed, try the old JSON format
                return Response
                        .ok(
                                RestOperations.post()
                                        .withConfigProperty(NiwsClientConfig.NiwsClientConfigKey.MaxAutoRetries, 2)
                                        .withUrl("http://" + this.getHostnameFromInstanceId(id) + ":8077/baseserver/props")
                                        .withHeader("Content-Type", MediaType.APPLICATION_JSON)
                                        .withRequestEntity(new JSONObject().put("property", new JSONObject().put("name", property.getName()).put("value", property.getValue())))
                                        .callAndGetResponse()
                                        .asJsonObject()
                                        .toString())
                        .build();
            }
        }
    }

    /**
     *
     * @param name name of property
     * @param id instance id to get property from
     * @return property
     * @throws Exception
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("{name}")
    public Property getProperty(@PathParam("name") String name, @QueryParam("id") @DefaultValue("") String id) throws Exception {
        LOG.debug(name);
        // Locally, the value comes from config.getString and each source pair becomes a
        // PropertySource holding the source's toString value; a null source list gives an empty
        // list.
        if (id.isEmpty()) {
            NetflixConfiguration config = NetflixConfiguration.getInstance();
            List<Pair<String, Object>> propertySources = config.getPropertySources(name);
            List<PropertySource> sources = Lists.newArrayList();
            if (propertySources!=null) {
                for (Pair<String, Object> source : propertySources) {
                    sources.add(new PropertySource(source.first(), source.second().toString()));
                }
            }
            return new Property(name, config.getString(name), sources);
        } else {
            // Remote reads use a different path from remote writes and ask for JSON with details
            // so that per-source values are included.
            JSONObject json = RestOperations.get()
                    .withConfigProperty(NiwsClientConfig.NiwsClientConfigKey.MaxAutoRetries, 2)
                    .withUrl("http://" + this.getHostnameFromInstanceId(id) + ":8077/v1/platform/base/props")
                    .withHeader("Content-Type", MediaType.APPLICATION_JSON)
                    .withParams(
                            new ImmutableMap.Builder<String, Object>()
                                    .put("format", "json")
                                    .put("property", name)
                                    .put("details", true)
                                    .build()
                    )
                    .callAndGetResponse()
                    .asJsonObject();
            // This expects a reply shaped as
            // {"props":{name:{"value":...,"sources":[{"source":...,"value":...}]}}}. A missing key
            // makes Jettison throw, and the exception propagates.
            JSONArray iSources = json.getJSONObject("props").getJSONObject(name).getJSONArray("sources");
            List<PropertySource> sources = Lists.newArrayList();
            for (int i = 0; i < iSources.length(); i++) {
                JSONObject o = iSources.getJSONObject(i);
                sources.add(new PropertySource(o.getString("source"), o.getString("value")));
            }
            return new Property(name, json.getJSONObject("props").getJSONObject(name).getString("value"), sources);
        }
    }

    private String getHostnameFromInstanceId(String id) {
        // Returning an empty string here lets showIndex render in local mode without a lookup; the
        // other callers reach this only with a non-empty id.
        if (id == null || id.isEmpty())
            return "";

        DiscoveryClient discoveryClient = DiscoveryManager.getInstance().getDiscoveryClient();
        List<InstanceInfo> instances = discoveryClient.getInstancesById(id);
        // An id unknown to discovery becomes an HTTP 404 response through JAX-RS.
        if (instances == null || instances.isEmpty())
            throw new WebApplicationException(404);

        // When several instances share the id, the first one returned is used.
        return instances.get(0).getHostName();
    }
}
