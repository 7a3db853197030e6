/*
 * Stand-in for the metrics collector service (the "v2" proxy EpicPlugin posts to): a Jersey
 * resource that takes the JSON document EpicPlugin writes ({"settings":{"app_name":..},
 * "values":[{"config":{"name","node","dsType",..},"timestamp","value"},..]}) and keeps the latest
 * value of each app/node/metric in memory, which GET answers.
 */
package epicproxy;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

@Path("/REST/v1/update")
public class MetricsCollectorResource {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** "app/node/name" to the latest value received. */
    private final Map<String, Double> values = new ConcurrentHashMap<String, Double>();

    @POST
    @Consumes({MediaType.APPLICATION_JSON, MediaType.WILDCARD})
    @Produces(MediaType.TEXT_PLAIN)
    public Response update(String body) {
        JsonNode doc;
        try {
            doc = MAPPER.readTree(body);
        } catch (IOException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity("not JSON: " + e.getMessage()).build();
        }
        JsonNode app = doc == null ? null : doc.path("settings").get("app_name");
        JsonNode list = doc == null ? null : doc.get("values");
        if (app == null || list == null || !list.isArray()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("settings.app_name and values are required").build();
        }
        for (JsonNode v : list) {
            JsonNode config = v.path("config");
            if (!config.has("name") || !v.has("value")) {
                return Response.status(Response.Status.BAD_REQUEST).entity("a value needs config.name and value").build();
            }
            values.put(app.getTextValue() + "/" + config.path("node").getTextValue() + "/" + config.get("name").getTextValue(),
                    v.get("value").getDoubleValue());
        }
        return Response.ok("OK " + list.size()).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String list() throws IOException {
        return MAPPER.writeValueAsString(getValues());
    }

    /** The latest value of each "app/node/metric". */
    public Map<String, Double> getValues() {
        return new TreeMap<String, Double>(values);
    }
}
