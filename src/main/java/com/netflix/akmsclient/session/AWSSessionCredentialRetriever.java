/*
 * Fetches session credentials with an HTTP GET, parses the response body with
 * ResponseParserCredential, and posts failure reports with an HTTP POST. All three use one
 * RestClient, created once in the constructor. Every request URL starts with the base-URL property
 * followed by the credential-path property. Fetch URLs then add an appId matrix parameter, plus
 * keySetName for the named lookup. Failure reports append "/failure" and send their data as form
 * parameters instead.
 */
package com.netflix.akmsclient.session;

import com.google.common.base.Preconditions;
import com.netflix.akmsclient.AkmsException;
import com.netflix.akmsclient.KeyRetrievalRestClientFactory;
import com.netflix.akmsclient.awskey.util.ResponseParserCredential;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.RestClient;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.io.IOUtils;

/**
 * Helper class to retrieve aws session credentials from akms server.
 *
 */
public class AWSSessionCredentialRetriever implements IAWSSessionCredentialRetriever {
    private static final ILog LOGGER = LogManager.getLogger(AWSSessionCredentialRetriever.class);

    /**
     * Path appended directly after the base URL; both this and the base property default to null.
     */
    private static FastProperty.StringProperty CREDENTIAL_URL =
            new FastProperty.StringProperty("com.netflix.akmsclient.credential.url", null);
    private static FastProperty.StringProperty CREDENTIAL_SERVICE_BASE_URL =
            new FastProperty.StringProperty("com.netflix.akmsclient.credential.service.base.url", null);

    // The name of the default Aws access key.
    public static FastProperty.StringProperty DEFAULT_ACCESS_KEY_NAME =
            new  FastProperty.StringProperty("com.netflix.akmsclient.credential.defaultKeyName", "AWS_KEY");

    private final RestClient restClient;

    public AWSSessionCredentialRetriever() throws AkmsException {
        // The default key name is read only here, so later changes to that property don't change
        // this instance's client.
        restClient = KeyRetrievalRestClientFactory.getRestClient(DEFAULT_ACCESS_KEY_NAME.get());
    }

    // Gets a credential from the AWS key fetch service.
    @Override
    public BasicExpirableSessionCredentials getAwsSessionCredentialKey()  throws AkmsException {
        URI uri = makeServiceURI();
        // The body is handed to the parser only after downloadCredential has confirmed a success
        // status.
        return new ResponseParserCredential().parseCredential(downloadCredential(uri));
    }

    // Gets a credential from the AWS key fetch service by name.
    @Override
    public BasicExpirableSessionCredentials getAwsSessionCredentialKey(String accessKeyName)  throws AkmsException {
        URI uri = makeServiceURI(accessKeyName);
        // Same path as the no-argument fetch, but the URI also carries the key set name.
        return new ResponseParserCredential().parseCredential(downloadCredential(uri));
    }

    // Reports a session credential failure
    @Override
    public void reportSessionCredentialFailure(String message) {
        MultivaluedMap<String, String> postParams = new MultivaluedMapImpl();
        postParams.add("message", message);
        // The appId parameter is always sent, with "UNDEFINED" standing in when the configuration
        // has no app ID.
        if (NetflixConfiguration.getAppId() != null) {
            postParams.add("appId", NetflixConfiguration.getAppId());
        } else {
            postParams.add("appId", "UNDEFINED");
        }

        IClientResponse response = null;
        try {
            String serviceUriStr = new StringBuilder(CREDENTIAL_SERVICE_BASE_URL.get()).append(CREDENTIAL_URL.get()).append("/failure").toString();
            URI serviceUri = new URI(serviceUriStr);
            // A non-success status is only logged, never thrown, so reporting can't interrupt the
            // caller.
            response = restClient.post(serviceUri, null, postParams);
            if (response.isSuccess()) {
                LOGGER.infof("Reported failure message [%s] to the server. ", message);
            } else {
                LOGGER.warnf("Failed to post error notification to server [%s]: Response code: [%s]", message, response.getStatus());
            }
        } catch (Throwable t) {
            // Any Throwable is caught here, including URI syntax errors and null properties. The
            // caller gets no signal that the report failed.
            LOGGER.warnf("Failed to post error notification to server [%s]: Error msg: [%s]", message, t.getMessage());
            LOGGER.debug(t);
        } finally {
            // The response is released on both success and failure; it stays null if the request
            // itself threw.
            if (response != null) response.releaseResources();
        }
    }

    /******************** Private method ********************/
    // Creates the URI for the key fetch service with the app ID as a parameter.
    private URI makeServiceURI () {
        String baseUrl = CREDENTIAL_SERVICE_BASE_URL.get();
        // Fails fast with a NullPointerException naming the property, before any URL is built.
        Preconditions.checkNotNull(baseUrl, String.format("The service base URL %s is null. " +
                "The most likely cause is you did not specify netflix.datacenter or netflix.environment in your configuration. ", CREDENTIAL_SERVICE_BASE_URL.getName()));
        StringBuilder builder = new StringBuilder(CREDENTIAL_SERVICE_BASE_URL.get()).append(CREDENTIAL_URL.get());
        try {
            if (NetflixConfiguration.getAppId() != null) {
                builder.append(";").append("appId").append("=").append(NetflixConfiguration.getAppId());
            } else {
                builder.append(";").append("appId").append("=").append("UNDEFINED");
            }

            return new URI(builder.toString());
        } catch (Exception e) {
            // URI errors surface as an unchecked IllegalStateException, not AkmsException, so
            // callers catching only AkmsException won't see them.
            throw new IllegalStateException(String.format ("Can't construct remote credential service URL. " +
                    "The candidate string is %s. The error is: %s", builder.toString(), e.getMessage()), e);
        }
    }

    // Creates the URI for the key fetch service with the app ID and key set name as parameters.
    private URI makeServiceURI (String keySetName) {
        StringBuilder builder = new StringBuilder(makeServiceURI().toString());

        try {
            return new URI(builder.append(";").append("keySetName").append("=").append(keySetName).toString());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(String.format ("Can't construct remote credential service URL. " +
                    "The candidate string is %s. The error is: %s", builder.toString(), e.getMessage()), e);
        }
    }

    // Downloads a credential from the given URL
    private String downloadCredential (URI uri) throws AkmsException {
        IClientResponse response = null;
        try {
            response = restClient.get(uri, null);
            // A non-success status is logged and then fails the download, so the body is not
            // passed to the parser.
            if (! response.isSuccess()) {
                LOGGER.errorf("Unable to retrieve cred from url [%s], server status [%s], headers [%s]",
                        uri, response.getStatus(), response.getHeaders());
                // This exception is caught just below and rewrapped, so callers only ever see
                // AkmsException from this method.
                throw new IllegalStateException(String.format("Server status %s", response.getStatus()));
            }
            // The raw entity is read fully as UTF-8 before the response is released in the finally
            // block.
            return IOUtils.toString(response.getRawEntity(), "UTF-8");
        } catch (Exception e) {
            // Every failure, whether a network error, a bad status or an unreadable body, becomes
            // an AkmsException carrying the URI.
            throw new AkmsException (String.format("Failed to get cred from URL %s: %s", uri, e.getMessage()), e);
        } finally {
            if (response != null) response.releaseResources();
        }
    }
}
