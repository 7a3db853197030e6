/*
 * Fetches an AWS key pair from the AKMS REST service and reports key failures back to it through
 * one RestClient. getAwsKey builds a service URI from two dynamic properties plus matrix-style
 * parameters and downloads the body as UTF-8 text. It parses that text with ResponseParserKeyPair
 * and wraps the access and secret key in an AWSKey named after the requested key set.
 * reportKeyFailure posts a form to the same base path with a /failure suffix and never throws.
 */
package com.netflix.akmsclient.awskey.common;

import com.google.common.base.Preconditions;
import com.netflix.akmsclient.AkmsException;
import com.netflix.akmsclient.awskey.util.AkmsKeyPair;
import com.netflix.akmsclient.awskey.util.ResponseParserKeyPair;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.RestClient;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URI;
import java.net.URLEncoder;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.io.IOUtils;

/**
 * A class that actually get the bytes that encode the AWS Key
 */
public class AkmsKeyRetriever implements IAWSKeyRetriever {

    private static final ILog LOGGER = LogManager.getLogger(AkmsKeyRetriever.class);

    /**
     * Instance properties are read on each call, so property changes apply to the next request;
     * both default to null.
     */
    private final com.netflix.config.FastProperty.StringProperty ACCESS_KEY_URL = new FastProperty.StringProperty("com.netflix.akmsclient.key.url", null);

    private final com.netflix.config.FastProperty.StringProperty AKMS_SERVICE_BASE_URL = new FastProperty.StringProperty("com.netflix.akmsclient.service.base.url", null);

    private final RestClient restClient;

    public AkmsKeyRetriever(RestClient client) {
        this.restClient = client;
    }

    @Override
    public AWSKey getAwsKey(final String awsKeyName) throws AkmsException {
        URI serviceUri = makeServiceURI(awsKeyName);
        AkmsKeyPair pair = new ResponseParserKeyPair().parseKeyPair(downloadKey(serviceUri));
        // The returned key carries the requested name, not a name taken from the response.
        return new AWSKey(awsKeyName, pair.getAccessKey(), pair.getSecretKey());
    }

    private URI makeServiceURI(String awsKeyName) {


        final String baseUrl = this.AKMS_SERVICE_BASE_URL.get();
        // A null base URL fails here with a NullPointerException naming the property, before any
        // request is made.
        Preconditions.checkNotNull(baseUrl, String.format("The service base URL %s is null. The most likely cause is you did not specify netflix.datacenter or netflix.environment in your configuration. ",
                AKMS_SERVICE_BASE_URL.getName()));

        StringBuilder builder = new StringBuilder(AKMS_SERVICE_BASE_URL.get()).append(ACCESS_KEY_URL.get());

        try {

            // Example: key set name "my key" with no app id yields base + path +
            // ";keySetName=my+key;appId=UNDEFINED". URLEncoder turns the space into a plus, and
            // the app id is appended without encoding.
            builder.append(";").append("keySetName").append("=").append(URLEncoder.encode(awsKeyName, "UTF-8"));
            if (NetflixConfiguration.getAppId() != null) {
                builder.append(";").append("appId").append("=").append(NetflixConfiguration.getAppId());
            } else {
                builder.append(";").append("appId").append("=").append("UNDEFINED");
            }

            return new URI(builder.toString());

        } catch (Exception e) {
            // Encoding or URI syntax errors become an unchecked IllegalStateException that
            // includes the string built so far.
            throw new IllegalStateException(String.format("Can't contruct AKMS service URL for the awskey %s. The candidate string is %s. The error is: %s",
                    awsKeyName, builder, e.getMessage()), e);
        }
    }

    @Override
    public void reportKeyFailure(final String accountName, final String message) {
        // The form fields are the message, the key set name and, only when set, the app id.
        MultivaluedMap<String, String> postParams = new MultivaluedMapImpl();
        postParams.add("message", message);
        postParams.add("keySetName", accountName);

        if (NetflixConfiguration.getAppId() != null) {
            postParams.add("appId", NetflixConfiguration.getAppId());
        }

        IClientResponse response = null;
        try {
            String serviceUriStr = new StringBuilder(this.AKMS_SERVICE_BASE_URL.get()).append(this.ACCESS_KEY_URL.get()).append("/failure").toString();
            URI serviceUri = new URI(serviceUriStr);
            response = this.restClient.post(serviceUri, null, postParams);

            if (response.isSuccess()) {
                LOGGER.infof("Reported failure message %s for the account %s to the server. ", message, accountName);
            } else {
                LOGGER.warnf("Failed to post error notification to server for the account name %s with message %s: %s", accountName, message, response.getStatus());
            }
        } catch (Throwable t) {
            // This is on the event of failure. Don't fail the main logic.
            LOGGER.warnf("Failed to post error notification to server for the account name %s with message %s: %s", accountName, message, t.getMessage());
        } finally {
            // Release errors are also only logged, so reporting never throws into callers such as
            // the validation-failure paths.
            if (response != null) {
                try {
                    response.releaseResources();
                } catch (Throwable t) {
                    LOGGER.warnf("Failed to release response resources for the account name %s: %s", accountName, t.getMessage());
                }
            }
        }
    }

    /**
     * Returns the whole response body as a UTF-8 string. A non-success status and any client or
     * I/O error end as an AkmsException that wraps the cause and names the URL.
     */
    private String downloadKey(URI uri) throws AkmsException {
        IClientResponse response = null;

        try {
            response = restClient.get(uri, null);

            if (!response.isSuccess()) {
                LOGGER.errorf("Unable to retrieve key from url [%s], server status [%s], headers [%s]", uri, response.getStatus(), response.getHeaders());
                // Thrown inside the try, so the catch below wraps it in AkmsException like any
                // other failure.
                throw new IllegalStateException(String.format("Server returned status %s", response.getStatus()));
            }

            return IOUtils.toString(response.getRawEntity(), "UTF-8");

        } catch (Exception e) {

            throw new AkmsException(String.format("Failed to get key from URL %s: %s", uri, e.getMessage()), e);
        } finally {
            if (response != null) {
                // Once a response exists, its resources are released on every path.
                response.releaseResources();
            }
        }
    }
}
