/*
 * Extends an HttpClient 4 based client so that requests whose target lies outside this process's
 * region are rewritten to go through a tunneling service. A static initializer seeds default
 * tunnel-client properties when they are missing, then registers one plain and one secure tunnel
 * client that every instance shares. Each instance picks one of them by isSecure. buildFullURI
 * first resolves the target through the superclass and then either returns that result unchanged
 * or builds a tunnel path plus forwarding headers. It hands that path to the chosen tunnel
 * client's own buildFullURI.
 */
package com.netflix.niws.client;

import com.google.common.base.Strings;
import com.netflix.config.NetflixConfiguration;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;
import com.netflix.tracing.RequestTrace;
import com.netflix.util.Pair;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client that will delegate initial request to tunneling service, if it is not configured to be skipped.
 */
public class TunnelingRestClient extends HttpClient4BasedRestClient {

	/**
	 * Set once in the static initializer and shared by all instances.
	 */
	static RestClient tunnelingClient;
	static RestClient secureTunnellingClient;
	/**
	 * Prefix of every tunnel path, in the form /cloud/<environment>/.
	 */
	private static String tunnelingPath;
	private static final Logger logger = LoggerFactory
			.getLogger(TunnelingRestClient.class);
	/**
	 * Sent to the tunnel in the NFLX-Forward-ConnectTimeout header.
	 */
	private int connectTimeout = NiwsClientConfig.DEFAULT_CONNECT_TIMEOUT;
	/**
	 * Tunnel client that builds the final URI for rewritten requests.
	 */
	private final RestClient delegate;

	private static final String DISCOVERY_PATH_PREFIX = "/_discovery:";
	/**
	 * Region of this process, defaulting to us-east-1 when configuration gives none; compared
	 * case-insensitively with the target's region.
	 */
	private static String myRegion = Strings.isNullOrEmpty(NetflixConfiguration
			.getRegion()) ? "us-east-1" : NetflixConfiguration.getRegion();
	private boolean skipTunnelWithinSameRegion = true;
	private boolean skipTunnelNoServerFoundByLB = false;

	static {
		// check for properties, if nowhere then set them with default
		if (NetflixConfiguration
				.getConfigInstance()
				.getProperty(
						"tunnel-client.niws.client.DeploymentContextBasedVipAddresses") == null) {
			// Only the presence of the tunnel-client vip address key is checked; when it is
			// absent, defaults for both tunnel clients are written.
			createDefaultTunnelClientProperties();
		}

		tunnelingPath = "/cloud/" + NetflixConfiguration.getEnvironment()
				+ "/";
		try {
			// A registration failure is rethrown unchecked, which fails class initialization, so
			// the class cannot be used afterwards.
			tunnelingClient = RestClientFactory
					.registerRestClientUsingProperties("tunnel-client");
			secureTunnellingClient = RestClientFactory
					.registerRestClientUsingProperties("securetunnel-client");
		} catch (NIWSClientException e) {
			logger.error("Error creating tunnelling client", e);
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * The plain client targets port 7001, and the secure one targets 7002 with a truststore; both
	 * are configured with UseTunnel false.
	 */
	private static void createDefaultTunnelClientProperties() {
		NetflixConfiguration config = NetflixConfiguration
				.getConfigInstance();
                
		config.setProperty("tunnel-client.niws.client.DeploymentContextBasedVipAddresses", "tunnel-cloud:7001");
		config.setProperty("tunnel-client.niws.client.AppName", "tunnel");
		config.setProperty("tunnel-client.niws.client.UseHttpClient4", "true");
		config.setProperty("tunnel-client.niws.client.Port", "7001");
		config.setProperty("tunnel-client.niws.client.UseTunnel", "false");
		
		config.setProperty("securetunnel-client.niws.client.DeploymentContextBasedVipAddresses", "tunnel-cloud:7002");
		config.setProperty("securetunnel-client.niws.client.IsSecure", "true");

		config.setProperty("securetunnel-client.niws.client.AppName", "tunnel");
		config.setProperty("securetunnel-client.niws.client.SecurePort", "7002");
		config.setProperty("securetunnel-client.niws.client.UseHttpClient4", "true");
		config.setProperty("securetunnel-client.niws.client.UseTunnel", "false");

		config.setProperty("securetunnel-client.niws.client.TrustStore", "netflix-cas-test-prod.truststore");
		config.setProperty("securetunnel-client.niws.client.TrustStorePassword", "changeit");
	}
	
	public TunnelingRestClient(String restClientName, String appName,
			String version, String vipAddresses, RestClientType clientType,
			NiwsClientConfig clientConfig, ILoadBalancer lb) {
		super(restClientName, appName, version, vipAddresses, clientType,
				clientConfig, lb);

		// isSecure is set by the superclass constructor, so this must follow the super call.
		delegate = isSecure ? secureTunnellingClient : tunnelingClient;
		
		// Read from the superclass config ncc rather than clientConfig, and parsed through its
		// string form.
		connectTimeout = Integer.valueOf(String.valueOf(ncc.getProperty(NiwsClientConfig.NiwsClientConfigKey.ConnectTimeout)));

		// Defaults to true, so an unset key keeps same-region traffic off the tunnel.
		skipTunnelWithinSameRegion = Boolean.valueOf(String
				.valueOf(clientConfig.getProperty(
						NiwsClientConfig.NiwsClientConfigKey.SkipTunnelWithinSameRegion,
						Boolean.valueOf(true))));
		skipTunnelNoServerFoundByLB = Boolean.valueOf(String
				.valueOf(clientConfig.getProperty(
						NiwsClientConfig.NiwsClientConfigKey.SkipTunnelNoServerFoundByLB,
						Boolean.valueOf(false))));
	}

	@SuppressWarnings("unchecked")
	@Override
	public IClientResponse execute(Verb verb, URI theUrl,
			NFMultivaluedMap<String, String> headers,
			NFMultivaluedMap<String, String> params,
			NiwsClientConfig overriddenClientConfig, Object requestEntity,
			Object loadBalancerKey, RequestTrace requestTrace,
			boolean chunkedEncoding) throws NIWSClientException {
		// Replaces null headers with an empty map, so buildFullURI always receives a map it can
		// add forwarding headers to.
		NFMultivaluedMap<String, String> newHeaders = (headers != null) ? headers : new NFMultivaluedMap<String, String>();
		return super.execute(verb, theUrl, newHeaders, params,
				overriddenClientConfig, requestEntity, loadBalancerKey,
				requestTrace, chunkedEncoding);
	}


	@Override
	protected Pair<URI, Server> buildFullURI(Verb verb, URI theUrl,
			NFMultivaluedMap<String, String> headers,
			NFMultivaluedMap<String, String> params,
			NiwsClientConfig overriddenClientConfig, Object requestEntity,
			Object loadBalancerKey) throws NIWSClientException {
		// The superclass chooses a server through the load balancer; that server may be null, in
		// which case only the resolved URI is available.
		Pair<URI, Server> result = super.buildFullURI(verb, theUrl, headers, params,
				overriddenClientConfig, requestEntity, loadBalancerKey);
		Server server = result.second();
		URI uri = result.first();
		String host = uri.getHost();
		int port = uri.getPort();
			
		if (server == null && skipTunnelNoServerFoundByLB) {
			return result;
		}
		// With no server, the region is assumed to be us-east-1. Otherwise it is taken from the
		// zone, so zone us-west-2a gives us-west-2.
		String region = (server == null) ? "us-east-1" : getRegionFromZone(server.getZone());
		// skip tunnel if in the same reigon
		if (myRegion.equalsIgnoreCase(region) && skipTunnelWithinSameRegion) {
			return result;
		}
		if (server != null) {
			host = server.getHost();
			port = server.getPort();
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(tunnelingPath).append(region);
		if (server == null && host != null && port > 0) {
			sb.append("/" + host + ":" + port);
		} else {
			if (getVipAddresses() != null) {
				sb.append(DISCOVERY_PATH_PREFIX)
						.append("vip:")
						.append(getVipAddresses());
			} else if (getAppId() != null) {
				sb.append(DISCOVERY_PATH_PREFIX)
						.append("app:")
						.append(getAppId().toUpperCase());
			} else {
				throw new NIWSClientException(
						"Unable to forward to tunnel using either vip address, appId, or host/port");
			}
		}
		// The path of the resolved URI and the caller's own query are appended. Params go to the
		// delegate separately.
		sb.append(uri.getPath());
		if (theUrl.getRawQuery() != null) {
			sb.append('?').append(theUrl.getRawQuery());
		}

		// Forwarding headers are added to the caller's own map, which is created here only if none
		// was passed.
		if (headers == null) {
			headers = new NFMultivaluedMap<String, String>();
		}
		if (server != null) {
			// The target host and port travel in this header only when a server was chosen;
			// otherwise they are already in the path.
			headers.add("NFLX-Forward-To", host + ":" + port);
		}
		headers.add("NFLX-Forward-ConnectTimeout", connectTimeout);
		String path = sb.toString();
		URI tunnellingUri;
		try {
			tunnellingUri = new URI(path);
		} catch (URISyntaxException e) {
			// A malformed tunnel path surfaces as a NIWSClientException.
			throw new NIWSClientException(e);
		}
		
		// The returned pair names the tunnel server picked by the delegate, not the original
		// target.
		return delegate.buildFullURI(verb, tunnellingUri,
				headers, params, overriddenClientConfig, requestEntity, loadBalancerKey);
	}

	/**
	 * Drops the last character of the zone and lower-cases the rest, so US-EAST-1C gives
	 * us-east-1.
	 */
	static final String getRegionFromZone(String zone) {
		String region = zone.substring(0, zone.length() - 1);
		return region.toLowerCase();
	}

	/**
	 * Exposes the shared tunnel clients created in the static initializer.
	 */
	public final static RestClient getTunnelClient() {
		return tunnelingClient;
	}

	public final static RestClient getSecureTunnelClient() {
		return secureTunnellingClient;
	}
}
