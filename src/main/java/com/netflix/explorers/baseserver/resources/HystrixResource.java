/*
 * Tells a caller whether this instance's Hystrix metrics stream answers, and if it does, gives a
 * dashboard link that monitors that stream. getEndpoints first probes the stream on the local
 * hostname. Only on an HTTP 200 does it ask the discovery resolver for the dashboard cluster's
 * address. It then appends the monitor page and the URL-encoded stream address to that address.
 * One static Jersey Client is shared by the probe and the resolver lookup. The result is
 * serialized with Jackson to a JSON string.
 */
package com.netflix.explorers.baseserver.resources;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

@Path("/platform/hystrix")
public class HystrixResource {

    private static ILog LOG = LogManager.getLogger(HystrixResource.class);
    /**
     * Static and shared across requests; per-request settings such as redirect handling are set on
     * each WebResource, not on this client.
     */
    private static Client restClient = new Client();


    /**
     * Jackson serializes this through its getters, so the flag appears as "valid" (from getValid)
     * and dashboardUrl stays null when the probe fails.
     */
    public static class EndPointInfo {
        private Boolean isValid;
        private String dashboardUrl;

        public Boolean getValid() {
            return isValid;
        }

        public void setValid(Boolean valid) {
            isValid = valid;
        }

        public String getDashboardUrl() {
            return dashboardUrl;
        }

        public void setDashboardUrl(String dashboardUrl) {
            this.dashboardUrl = dashboardUrl;
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEndpoints() {
        EndPointInfo endPointInfo = new EndPointInfo();
        // The primitive result is autoboxed, so the unboxing in the following if never sees null.
        endPointInfo.isValid = isHystrixDataAvailable(getLocalHostname());
        // The hostname is looked up again here. A resolver failure in getHystrixDashboardBaseUrl
        // is not caught and propagates out of this method.
        if(endPointInfo.isValid)
            endPointInfo.dashboardUrl = buildHystrixDashboardUrl(getHystrixDashboardBaseUrl(getHystrixDashboardClusterName()), getLocalHostname());

        // The status is 200 whether or not the stream is available; callers must read the valid
        // flag.
        return Response.ok(generateJsonStringFromObject(endPointInfo)).build();
    }

    /**
     *
     * @param obj
     * Pojo object
     * @return
     * returns json string
     * In case of exception returns empty string
     */
    private static String generateJsonStringFromObject(Object obj) {
        // A new ObjectMapper is built on every call. A serialization IOException yields an empty
        // body rather than an error status.
        ObjectMapper mapper = new ObjectMapper();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            mapper.writeValue(out, obj);
            // toString decodes the bytes with the platform default charset.
            return out.toString();
        } catch (IOException e) {
            LOG.error("IOException in serializing obj object " + obj, e);
        }
        return "";
    }

    /**
     *
     * @param hostName
     * checks if hystrix is available
     * @return
     * true if can query the stream.
     * false by default.
     */
    private boolean isHystrixDataAvailable(String hostName) {
        try {
            // Any non-200 status or any exception, such as a refused connection, yields false
            // after logging.
            WebResource webResource = restClient.resource("http://"+hostName+":8077/eventbus.stream?topic=hystrix-metrics");
            ClientResponse response = webResource.get(ClientResponse.class);
            int responseStatus = response.getStatus();
            // The status is read before close so the connection is released without losing the
            // value needed below.
            response.close();
            if (responseStatus == 200)
                return true;
            LOG.error(String.format("Hystrix not available for %s, failed with error code = %d", hostName, responseStatus));
            return false;
        } catch(Exception ex) {
            LOG.error("Exception in isHystrixDataAvailable ", ex);
            return false;
        }
    }

    /**
     *
     * @param clusterName
     * @return
     * Resolves for hystrix base URL by checking the location header of discover service
     */
    private String getHystrixDashboardBaseUrl(String clusterName) {
        WebResource webResource = restClient.resource(String.format("http://discovery.example:7001/discovery/resolver/cluster/%s:7001", clusterName));
        // Redirects are disabled so the resolver's 3xx response is kept and its Location header
        // can be read instead of being followed.
        webResource.setProperty(ClientConfig.PROPERTY_FOLLOW_REDIRECTS, Boolean.FALSE);
        ClientResponse response = webResource.get(ClientResponse.class);
        MultivaluedMap<String, String> responseHeaders = response.getHeaders();
        response.close();
        // Only the first Location value is used. A missing header gives null, which
        // buildHystrixDashboardUrl turns into an empty string.
        List<String> dashboardLocations = responseHeaders.get("Location");
        if (dashboardLocations != null && dashboardLocations.size() > 0) {
            String dashboardLocation = dashboardLocations.get(0);
            LOG.info("Found dashboard location " + dashboardLocation);
            return dashboardLocation;
        }

        return null;
    }

    /**
     *
     * @param dashboardBaseUrl
     * @param hystrixHost
     * @return
     * Builds hystrix dashboard url with hystrix stream from the machine
     */
    private String buildHystrixDashboardUrl(String dashboardBaseUrl, String hystrixHost) {
        // With no base URL or host, the link is an empty string rather than null.
        if(dashboardBaseUrl == null || hystrixHost == null)
            return "";

        String hystrixStreamUrl = "http://" + hystrixHost + ":8077/eventbus.stream?topic=hystrix-metrics";
        try {
            return dashboardBaseUrl + "/monitor/monitor.html?stream=" + URLEncoder.encode(hystrixStreamUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.error("UnsupportedEncodingException in  url encoding " + hystrixStreamUrl+" with UTF-8");
        }
        return "";
    }

    private String getHystrixDashboardClusterName() {
        // A fixed cluster name, substituted into the resolver URL built in
        // getHystrixDashboardBaseUrl.
        return "hystrixdashboard-useast1";
    }

    private String getLocalHostname() {
        // The hostname this instance registered with, used both for probing and in the dashboard
        // link.
        InstanceInfo info = ApplicationInfoManager.getInstance().getInfo();
        return info.getHostName();
    }
}
