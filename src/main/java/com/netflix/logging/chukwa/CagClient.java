/*
 * Delivers CagAlert objects over HTTP. For each alert, it looks up the core_tools host through the
 * discovery URL template, then POSTs the alert serialized as JSON to that host's trigger endpoint.
 * Failures are logged and never thrown to the caller. main shows the expected setup: it sets
 * system properties before any alert is built, then sends a batch of alerts.
 */
package com.netflix.logging.chukwa;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;

public class CagClient {
    static ILog                logger        = LogManager.getLogger(CagClient.class);
    private final String region;
    private final String environment;

    public CagClient(String region, String environment) {
        this.region = region;
        this.environment = environment;
        logger.info("CagClient is initialized in the region: " + region + " and the enviornment: " + environment);
    }

    private String createCoreToolsURL() throws IOException {
        String url = String.format(JerseyClientUtil.DISCOVERY_URL_TEMPLATE.get(), region, environment, "core_tools");
        WebResource resource = JerseyClientUtil.getClient().resource(url);
        String cagInfoString = resource.get(String.class);
        int start = cagInfoString.indexOf("<hostName>");
        int end = cagInfoString.indexOf("</hostName>");
        return "http://" + cagInfoString.substring(start + "<hostName>".length(), end) + "/api/v2/trigger";
    }

    /**
     * The alert is serialized before the URL is resolved. Any exception from serialization,
     * discovery or the POST ends up in the catch block.
     */
    public void sendAlert(CagAlert alert) {
        try {
            String payload = JsonMapper.getInstance().writeValueAsString(alert);
            WebResource resource = JerseyClientUtil.getClient().resource(createCoreToolsURL());
            ClientResponse response = resource
                    .type("application/json")
                    .post(ClientResponse.class, payload);
            // Only status 200 is treated as success. For any other status, the response body is
            // read into the error log.
            if (response.getStatus() == 200) {
                logger.info(String.format("email was sent with payload %s", payload));
                response.close();
            } else {
                logger.error(String.format("response is not 200 but %s: Msg: %s: ", response.getStatus(), response.getEntity(String.class)));
            }
        } catch (Exception e) {
            logger.error("Exception on sentAlert: " + e.getMessage(), e);
        }
    }

    public static void main(String[] args) {
        // These properties are set first because the Builder reads NetflixConfiguration while it
        // is being constructed.
        System.setProperty("netflix.environment", "test");
        System.setProperty("netflix.appid", "chukwacollector");
        System.setProperty("EC2_REGION", "us-east-1");
        System.setProperty("NETFLIX_CLUSTER", "chukwacollector-normal");
        System.setProperty("netflix.appinfo.name", "chukwacollector");
        System.setProperty("EC2_INSTANCE_ID", "testec2");

        CagClient cagClient = new CagClient("us-east-1", "test");
        // Sends ten alerts that share an incident key and differ only in subject.
        for(int i = 0; i < 10; i++) {
            cagClient.sendAlert(CagAlert.newBuilder()
                    .setIncidentKey("nf_baobab-v003")
                    .setSuppressTime(20)
                    .setCluster("chukwacollector-normal")
                    .setEmailOverride("test.user@mail.example")
                    .setSeverity("minor")
                    .setDescription("CagClient test")
                    .setHtmlTemplate("chukwa_client_alert.html")
                    .setSubject("test subject" + i)
                    .addDetail("threshold", "111")
                    .build());
        }
    }

}
