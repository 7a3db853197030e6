/*
 * Wraps common Jersey HTTP calls around one shared client. getApplication fetches and parses a
 * discovery record for an application. getEntrypointHostPort builds on it to find a host:port
 * whose VIP address matches an application name, and getApplicationEmail queries a REST host for
 * an application's contact email.
 */
package com.netflix.logging.chukwa;

import com.google.common.collect.Sets;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;

/**
 * A utility class to remove the boiler plate of jersey calls
 */
public class JerseyClientUtil {
    /**
     * The discovery URL of an application, formatted with the region, the environment and the
     * application name.
     */
    static final FastProperty.StringProperty DISCOVERY_URL_TEMPLATE = new FastProperty.StringProperty(
            "chukwaClient.discoveryUrlTemplate", "http://%s.discovery%s.corp.example:7001/discovery/v2/apps/%s");
    /**
     * Created once and reused by every method here and by CagClient.
     */
    private static final Client client = Client.create();

    public static Client getClient() {
        return client;
    }


    /**
     * Parses the JSON as a map of maps and returns only the "application" entry, which is null if
     * that key is absent.
     */
    public static Map<String, Object> getApplication(String region, String environment, String appName) throws IOException {
        String appsUrl = String.format(DISCOVERY_URL_TEMPLATE.get(), region, environment, appName);
        WebResource resource = client.resource(appsUrl);
        String jsonStr = resource.header("Accept", "application/json").get(String.class);

        Map<String, Map<String, Object>> data = JsonMapper.getInstance().readValue(jsonStr, new TypeReference<Map<String, Map<String, Object>>>() {
        });

        return data.get("application");
    }

    public static String getApplicationEmail(String appName, String hostPort) throws Exception {
        // The application name is lowercased in the path, so lookups ignore the caller's casing.
        String url = String.format("http://%s/REST/v2/nac/applications/%s", hostPort, appName.toLowerCase());
        WebResource resource = client.resource(url);
        String jsonStr = resource.get(String.class);
        Map<String, Object> data = JsonMapper.getInstance().readValue(jsonStr, new TypeReference<Map<String, Object>>() {
        });

        // Returns null when the response has no "email" key; a non-string value would make the
        // cast fail.
        return (String) data.get("email");
    }

    /**
     * Compares vipAddress case-insensitively and collects "host:port" strings. The port comes from
     * the "$" key, so hostName "h1" with port {"$":"7001"} gives "h1:7001". Because a HashSet is
     * used, the one returned is not predictable, and no match throws NoSuchElementException.
     */
    public static String getEntrypointHostPort(String appName) throws Exception {
        Map<String, Object> appInstances = getApplication(NetflixConfiguration.getRegion(), NetflixConfiguration.getEnvironment(), "ENTRYPOINTS_V2");
        List<Map<String, Object>> instances = (List<Map<String, Object>>)appInstances.get("instance");
        Set<String> hosts = Sets.newHashSet();
        for(Map<String, Object> instance: instances){
            if(appName.equalsIgnoreCase((String) instance.get("vipAddress"))){
                hosts.add(String.format("%s:%s", instance.get("hostName"), ((Map<String, String>)instance.get("port")).get("$")));
            }
        }
        return hosts.iterator().next();
    }

    public static void main(String[] argv) throws Exception {
        // Prints the raw instance list of the discovery record for the given region and
        // environment.
        Map<String, Object> appMap = JerseyClientUtil.getApplication("us-east-1", "test", "entrypoints_v2");
        System.out.println(appMap.get("instance"));
    }

}
