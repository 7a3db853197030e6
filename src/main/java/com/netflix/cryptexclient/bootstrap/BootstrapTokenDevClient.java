/*
 * Fetches bootstrap tokens over plain HTTP from a token service at a given host and port. Each
 * public getter builds an http URI on that host and port whose path is the API version, then
 * cryptextoken, then dc or cloud. It passes the spec as query parameters through the REST adapter
 * and parses the JSON reply into a map from environment to token. Each JSON value is Base-64 text
 * holding a serialized token, which is decoded and deserialized here.
 */
package com.netflix.cryptexclient.bootstrap;

import com.google.common.collect.Maps;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.bootstrap.data.BootstrapDataUtil;
import com.netflix.cryptexclient.bootstrap.data.BootstrapToken;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BootstrapTokenDevClient implements CryptexTokenClient {    
	private static final ILog LOGGER = LogManager.getLogger(BootstrapTokenDevClient.class.getName());
    /**
     * Supplies the first path segment, default v1, and is read each time a URI is built.
     */
    public static FastProperty.StringProperty API_VERSION = new FastProperty.StringProperty("netflix.cryptex.bootstraptoken.api.version", "v1");

    private String host;
    private int port;
    private CryptexRestClientAdapter restClient;
    
    /**
     * Creates a client that connects to the token service on the given host and port
     */
    public BootstrapTokenDevClient(CryptexRestClientAdapter tokenServiceRestClient, String host, int port) {
    	this.restClient = tokenServiceRestClient;
        this.host = host;
    	this.port = port;
        LOGGER.debugf("Created a local Cryptex Token client that uses port %d", new Object[]{port});
    }
    
    /**
     * Sends a get query to the token service configured with this client and parses the
     * JSON response, which maps environment names to Base-64 encoded tokens.
     */
    private Map<NetflixConfiguration.EnvironmentEnum, BootstrapToken> getTokens(String path, BootstrapTokenSpec spec) {
        URI queryURI = buildQueryURI(path);
        LOGGER.debugf("query URI is %s", new Object[]{queryURI});
        // The last argument is a request name built from the path, for example
        // LocalBootstrapTokenClient.dc.
        String response = restClient.cryptexGet(String.class, queryURI.toString(), spec.toNFMultiValuedMap(), "LocalBootstrapTokenClient."  + path);
        LOGGER.debugf("Retrieved cryptex token from localhost: %s", new Object[]{response});
        try {
            return extractTokens(response);
        } catch(JSONException e) {
            throw new IllegalStateException(String.format("The response %s is not valid JSON string. ", response));
        }
    }
    
    private Map<NetflixConfiguration.EnvironmentEnum, BootstrapToken> extractTokens(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        Map<NetflixConfiguration.EnvironmentEnum, BootstrapToken> result = Maps.newHashMap();
        // Every key of the top-level object is taken as an environment name. A name that is not an
        // EnvironmentEnum constant makes valueOf throw IllegalArgumentException.
        Iterator<?> i = json.keys();
        while(i.hasNext()) {
            String env = i.next().toString();
            String b64Token = json.getString(env);
            byte[] tokenBytes = CryptexB64.decodeToByteArray(b64Token);
            // A null from the decoder is treated as invalid Base-64 and stops the whole parse, so
            // no partial map is returned.
            if(tokenBytes == null) {
                throw new IllegalStateException(String
                        .format("The token string %s for environment %s is not a valid Base-64 encoded value. ", b64Token,
                                env));
            }
            // The cast expects the deserialized object to be a BootstrapToken; any other type
            // throws ClassCastException.
            BootstrapToken token = (BootstrapToken) BootstrapDataUtil.deserialize(tokenBytes);
            result.put(NetflixConfiguration.EnvironmentEnum.valueOf(env), token);
        }
        return result;
    }
    
    private URI buildQueryURI(String path) {
    	// For example, with API_VERSION v1 and path dc, the template yields /v1/cryptextoken/dc,
    	// with scheme http on the held host and port.
    	UriBuilder builder = UriBuilder.fromPath("/{version}/cryptextoken").path(path);
    	return builder.scheme("http").port(port).host(host).build(API_VERSION.get());
    }
    
    /**
     * Returns the port of the token service
     */
    public int getPort() {
    	return port;
    }
    
	@Override
	public Map<NetflixConfiguration.EnvironmentEnum, BootstrapToken> getDCTokens(BootstrapTokenSpec spec) {
		return getTokens("dc", spec);
	}

	@Override
	public Map<NetflixConfiguration.EnvironmentEnum, BootstrapToken> getCloudTokens(BootstrapTokenSpec spec) {
		return getTokens("cloud", spec);
	}
}
