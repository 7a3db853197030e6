/*
 * Stand-in for the remote fast-property service ("platformservice") that the hermes property
 * client calls: keeps properties in memory by composite id, with the service's error codes
 * (4001 exists, 4002 invalid, 4004 not found), XML in and out through the client's own XStream.
 */
package propertyservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.netflix.hermes.platformserviceclient.ErrorResponse;
import com.netflix.hermes.platformserviceclient.OmitXmlStream;
import com.netflix.hermes.platformserviceclient.PersistedProperties;
import com.netflix.hermes.platformserviceclient.Property;

@Path("/platformservice/REST/v1/props")
@Produces(MediaType.APPLICATION_XML)
public class PropertyServiceResource {

    private final Map<String, Property> properties = new ConcurrentHashMap<String, Property>();

    private static Response ok(Object payload) {
        return Response.ok(OmitXmlStream.getInstance().toXML(payload), MediaType.APPLICATION_XML).build();
    }

    private static Response error(int status, int code, String message) {
        return Response.status(status).entity(OmitXmlStream.getInstance().toXML(new ErrorResponse(code, message)))
                .type(MediaType.APPLICATION_XML).build();
    }

    /** Creates a property (no id given) or updates the value of the one with the given id. */
    @POST
    @Path("property")
    public synchronized Response createOrUpdate(String body) {
        Property sent = (Property) OmitXmlStream.getInstance().fromXML(body);
        if (sent.getPropertyId() != null && sent.getKey() == null) {
            Property stored = properties.get(sent.getPropertyId());
            if (stored == null) {
                return error(404, 4004, "no property " + sent.getPropertyId());
            }
            stored.setValue(sent.getValue());
            stored.setUpdatedBy(sent.getUpdatedBy());
            stored.setSourceOfUpdate(sent.getSourceOfUpdate());
            stored.setCmcTicket(sent.getCmcTicket());
            stored.setTs(String.valueOf(System.currentTimeMillis()));
            return ok(stored);
        }
        if (sent.getKey() == null || sent.getEnv() == null || sent.getValue() == null) {
            return error(400, 4002, "key, env and value are required");
        }
        String id = sent.getCompositeKey();
        if (properties.containsKey(id)) {
            return error(409, 4001, "property exists: " + id);
        }
        sent.setPropertyId(id);
        sent.setTs(String.valueOf(System.currentTimeMillis()));
        properties.put(id, sent);
        return ok(sent);
    }

    @GET
    @Path("property/getPropertyById")
    public Response getById(@QueryParam("id") String id) {
        Property stored = properties.get(id);
        return stored == null ? error(404, 4004, "no property " + id) : ok(stored);
    }

    @DELETE
    @Path("property/deletePropertyById")
    public Response delete(@QueryParam("id") String id) {
        return properties.remove(id) == null ? error(404, 4004, "no property " + id) : ok(new PersistedProperties());
    }

    @GET
    @Path("allprops")
    public Response all() {
        return ok(new PersistedProperties(new ArrayList<Property>(properties.values())));
    }

    @GET
    @Path("simplequery")
    public Response forApplication(@QueryParam("appId") String appId) {
        List<Property> found = new ArrayList<Property>();
        for (Property p : properties.values()) {
            if (appId != null && appId.equals(p.getAppId())) {
                found.add(p);
            }
        }
        return ok(new PersistedProperties(found));
    }
}
