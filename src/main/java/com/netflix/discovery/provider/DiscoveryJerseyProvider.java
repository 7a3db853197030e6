/*
 * Converts the discovery service's three payloads (a single instance, one application with its
 * instances, and the whole set of applications) to and from Jackson JSON trees for a JAX-RS
 * runtime. Reading parses the stream into a tree and walks it from the top. toApplications calls
 * toApplication for each entry, and that calls toInstanceInfo for each instance. toInstanceInfo
 * wraps the instance's node in a config whose getters read fields from that node. Writing runs the
 * same way through the toJson overloads, which emit the field names the reader looks up. One
 * static ObjectMapper is shared by every call.
 */
package com.netflix.discovery.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import com.netflix.appinfo.AmazonInfo;
import com.netflix.appinfo.DataCenterInfo;
import com.netflix.appinfo.EurekaInstanceConfig;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.shared.Application;
import com.netflix.discovery.shared.Applications;

/**
 * Reads and writes the discovery service's payloads (an instance, an application, all
 * applications) as JSON.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class DiscoveryJerseyProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

    /**
     * Used for three jobs: parsing request bodies into trees, creating the nodes the toJson
     * methods fill, and writing those nodes out.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Compares classes with ==, so a subclass of one of the three types is neither read nor
     * written by this provider.
     */
    private static boolean isSupported(Class<?> type) {
        return type == InstanceInfo.class || type == Application.class || type == Applications.class;
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return isSupported(type);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        // The whole body is parsed into a tree before dispatch. Any class other than InstanceInfo
        // or Application reaches the last branch and is read as Applications; the runtime calls
        // this only for a type isReadable accepted.
        JsonNode node = MAPPER.readTree(entityStream);
        Class<?> c = type;
        if (c == InstanceInfo.class) {
            return toInstanceInfo(node);
        } else if (c == Application.class) {
            return toApplication(node);
        }
        return toApplications(node);
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return isSupported(type);
    }

    @Override
    public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells the JAX-RS runtime that the length of the body is not known in advance.
        return -1;
    }

    @Override
    public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        JsonNode node;
        // Dispatches on the runtime class of the object. The final branch treats everything else
        // as Applications, relying on isWriteable having limited the type to the three supported
        // classes.
        if (t instanceof InstanceInfo) {
            node = toJson((InstanceInfo) t);
        } else if (t instanceof Application) {
            node = toJson((Application) t);
        } else {
            node = toJson((Applications) t);
        }
        MAPPER.writeValue(entityStream, node);
    }

    /**
     * Produces {"applications":[...]} in the order getRegisteredApplications returns, which comes
     * from a hash map and so is not sorted by name.
     */
    public static ObjectNode toJson(Applications apps) {
        ObjectNode node = MAPPER.createObjectNode();
        ArrayNode list = node.putArray("applications");
        for (Application app : apps.getRegisteredApplications()) {
            list.add(toJson(app));
        }
        return node;
    }

    /**
     * Produces {"name":..., "instances":[...]}. The instances come from the snapshot list that
     * getInstances returns.
     */
    public static ObjectNode toJson(Application app) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("name", app.getName());
        ArrayNode list = node.putArray("instances");
        for (InstanceInfo info : app.getInstances()) {
            list.add(toJson(info));
        }
        return node;
    }

    /**
     * Builds one flat object per instance. Page and health URLs are cut down to their paths, and
     * the data center becomes a nested object whose metadata is written only for AmazonInfo.
     */
    public static ObjectNode toJson(InstanceInfo info) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("app", info.getAppName());
        node.put("version", info.getVersion());
        node.put("hostName", info.getHostName());
        node.put("ipAddr", info.getIPAddr());
        node.put("port", info.getPort());
        node.put("securePort", info.getSecurePort());
        node.put("portEnabled", info.isPortEnabled(InstanceInfo.PortType.UNSECURE));
        node.put("securePortEnabled", info.isPortEnabled(InstanceInfo.PortType.SECURE));
        node.put("vipAddress", info.getVIPAddress());
        node.put("secureVipAddress", info.getSecureVipAddress());
        node.put("asgName", info.getASGName());
        node.put("homePageUrlPath", path(info.getHomePageUrl()));
        node.put("statusPageUrlPath", path(info.getStatusPageUrl()));
        // Only the first of the health check URLs is written. An empty collection writes JSON
        // null, which text() on the reading side turns back into "/".
        Iterator<String> health = info.getHealthCheckUrls().iterator();
        node.put("healthCheckUrlPath", health.hasNext() ? path(health.next()) : null);
        DataCenterInfo dc = info.getDataCenterInfo();
        ObjectNode dcNode = node.putObject("dataCenterInfo");
        // An instance with no data center info is written with the Netflix name, the same value
        // the reader falls back to.
        dcNode.put("name", dc == null ? DataCenterInfo.Name.Netflix.name() : dc.getName().name());
        if (dc instanceof AmazonInfo) {
            ObjectNode metadata = dcNode.putObject("metadata");
            for (Map.Entry<String, String> e : ((AmazonInfo) dc).getMetadata().entrySet()) {
                metadata.put(e.getKey(), e.getValue());
            }
        }
        node.put("status", info.getStatus().name());
        return node;
    }

    /** The path of a URL: what follows scheme://host:port. */
    private static String path(String url) {
        if (url == null) {
            return null;
        }
        int hostStart = url.indexOf("://");
        int pathStart = hostStart < 0 ? -1 : url.indexOf('/', hostStart + 3);
        return pathStart < 0 ? "/" : url.substring(pathStart);
    }

    /**
     * A missing "applications" field gives an empty Applications. Entries whose names differ only
     * in case overwrite one another, because addApplication keys by upper-case name.
     */
    public static Applications toApplications(JsonNode node) {
        Applications apps = new Applications();
        JsonNode list = node.get("applications");
        if (list != null) {
            for (JsonNode appNode : list) {
                apps.addApplication(toApplication(appNode));
            }
        }
        return apps;
    }

    public static Application toApplication(JsonNode node) {
        // A missing "instances" field gives an application with no instances.
        Application app = new Application(node.get("name").getTextValue());
        JsonNode list = node.get("instances");
        if (list != null) {
            for (JsonNode infoNode : list) {
                app.addInstance(toInstanceInfo(infoNode));
            }
        }
        return app;
    }

    public static InstanceInfo toInstanceInfo(JsonNode node) {
        // Status is set after construction from its own field. A missing or null value becomes
        // UNKNOWN, and text that is not an InstanceStatus name makes valueOf throw
        // IllegalArgumentException.
        InstanceInfo info = new InstanceInfo(new RemoteInstanceConfig(node));
        info.setStatus(InstanceInfo.InstanceStatus.valueOf(text(node, "status", InstanceInfo.InstanceStatus.UNKNOWN.name())));
        return info;
    }

    /**
     * An absent field and an explicit JSON null both give the default. Other values go through
     * asText, so a number such as 8080 is returned as "8080".
     */
    private static String text(JsonNode node, String field, String defaultValue) {
        JsonNode v = node.get(field);
        return (v == null || v.isNull()) ? defaultValue : v.asText();
    }

    /**
     * Absent or null gives the default. Otherwise asInt converts, so a quoted "8080" also yields
     * 8080.
     */
    private static int number(JsonNode node, String field, int defaultValue) {
        JsonNode v = node.get(field);
        return (v == null || v.isNull()) ? defaultValue : v.asInt();
    }

    /**
     * The registration of an instance as the discovery service sent it.
     */
    private static final class RemoteInstanceConfig implements EurekaInstanceConfig {
        /**
         * Kept as is. Every getter below reads its field from this node each time it is called.
         */
        private final JsonNode node;

        RemoteInstanceConfig(JsonNode node) {
            this.node = node;
        }

        public String getAppname() {
            return text(node, "app", null);
        }

        public String getAppVersion() {
            return text(node, "version", null);
        }

        public String getHostName() {
            return text(node, "hostName", null);
        }

        public String getIpAddress() {
            return text(node, "ipAddr", null);
        }

        public int getNonSecurePort() {
            return number(node, "port", -1);
        }

        public int getSecurePort() {
            return number(node, "securePort", -1);
        }

        /**
         * parseBoolean ignores case and treats any text other than "true" as false. A missing
         * field means enabled for the plain port and disabled for the secure port.
         */
        public boolean isNonSecurePortEnabled() {
            return Boolean.parseBoolean(text(node, "portEnabled", "true"));
        }

        public boolean getSecurePortEnabled() {
            return Boolean.parseBoolean(text(node, "securePortEnabled", "false"));
        }

        public String getVirtualHostName() {
            return text(node, "vipAddress", null);
        }

        public String getSecureVirtualHostName() {
            return text(node, "secureVipAddress", null);
        }

        public String getASGName() {
            return text(node, "asgName", null);
        }

        /**
         * All three page paths default to "/", matching what path() writes for a URL that has no
         * path.
         */
        public String getStatusPageUrlPath() {
            return text(node, "statusPageUrlPath", "/");
        }

        public String getHomePageUrlPath() {
            return text(node, "homePageUrlPath", "/");
        }

        public String getHealthCheckUrlPath() {
            return text(node, "healthCheckUrlPath", "/");
        }

        /**
         * The lease values are fixed at 30 and 90 seconds whatever the payload says; the writer
         * does not send them.
         */
        public int getLeaseRenewalIntervalInSeconds() {
            return 30;
        }

        public int getLeaseExpirationDurationInSeconds() {
            return 90;
        }

        /**
         * Only a name exactly equal to the enum name of Amazon yields an AmazonInfo. Any other
         * name, or no dataCenterInfo at all, gives an anonymous info reporting Netflix.
         */
        public DataCenterInfo getDataCenterInfo() {
            JsonNode dc = node.get("dataCenterInfo");
            if (dc != null && DataCenterInfo.Name.Amazon.name().equals(text(dc, "name", null))) {
                Map<String, String> metadata = new HashMap<String, String>();
                JsonNode m = dc.get("metadata");
                if (m != null) {
                    // Walks the metadata object's fields. Each value is stored through asText, and
                    // a missing metadata object leaves the map empty.
                    Iterator<Map.Entry<String, JsonNode>> it = m.getFields();
                    while (it.hasNext()) {
                        Map.Entry<String, JsonNode> e = it.next();
                        metadata.put(e.getKey(), e.getValue().asText());
                    }
                }
                return new AmazonInfo(metadata);
            }
            return new DataCenterInfo() {
                @Override
                public Name getName() {
                    return Name.Netflix;
                }
            };
        }

    }
}
