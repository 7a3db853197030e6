/*
 * Requests bootstrap tokens and credential listings from a bootstrap service by POST, sending user
 * credentials with each request. It is set up fluently: useRestClient, then forUser, which checks
 * and stores user, password and policy, then in, which picks the prod or test base URL from fast
 * properties. Each request method reads the stored policy's name, so forUser must come first;
 * otherwise the null policy throws. The two token methods also need in for their base URL.
 */
package com.netflix.cryptexclient.bootstrap;

import com.google.common.base.Preconditions;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.bootstrap.data.BootstrapCredentialListing;
import com.netflix.cryptexclient.bootstrap.data.BootstrapToken;
import com.netflix.cryptexclient.wsclient.CryptexResourceURL;
import com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;

public class BootstrapTokenRemoteClient {
	private static final ILog LOG = LogManager.getLogger(BootstrapTokenRemoteClient.class);
	/**
	 * Has no default; while it is unset, getBaseURL rejects the environment with
	 * IllegalStateException.
	 */
	private static final FastProperty.StringProperty PROD_BASE_URL = new FastProperty.StringProperty("netflix.cryptexclient.cryptexservice.url.bootstrap.prod", null);
	private static final FastProperty.StringProperty TEST_BASE_URL = new FastProperty.StringProperty("netflix.cryptexclient.cryptexservice.url.bootstrap.test", null);
	
	private CryptexRestClientAdapter restClient;
	private String user;
	private String password;
	private PasswordPolicy policy;
	private String baseURL;
	
	private BootstrapTokenRemoteClient(CryptexRestClientAdapter restClient) {
		this.restClient = restClient;
	}
	
	public static BootstrapTokenRemoteClient useRestClient(CryptexRestClientAdapter restClient) {
		return new BootstrapTokenRemoteClient(restClient);
	}
	
	/**
	 * Only test and prod map to a URL. Any other environment throws IllegalArgumentException
	 * before any property is read.
	 */
	private static String getBaseURL(NetflixConfiguration.EnvironmentEnum env) {
		String url = null;
		switch(env) {
		case test:
			url = TEST_BASE_URL.get();
			break;
			
		case prod:
			url = PROD_BASE_URL.get();
			break;
			
		default:
			throw new IllegalArgumentException("The environment can only be prod or test. Given: " + env);
		}
		if(url == null) {
			throw new IllegalStateException("The base URL for bootstrap token service can't be null. Environment: " + env);
		}
		return url;
	}
	
	/**
	 * Adds three parameters, user, pw and pp, where pp is the policy's enum constant name.
	 */
	private void addUserInfo(MultivaluedMap<String,String> params) {
		params.add("user", getUser());
		params.add("pw", getPassword());
		params.add("pp", getPolicy().name());
	}
	
	public BootstrapToken getDCToken(BootstrapTokenSpec spec) {
		// Combines the base URL set by in with this resource's path. spec.toMap supplies the
		// request fields before the credentials are appended.
		String url = CryptexResourceURL.BOOTSTRAP_GEN_DC.getURL(getBaseURL());
		MultivaluedMap<String, String> params = spec.toMap();
		addUserInfo(params);
		if(LOG.isDebugEnabled()) {
			LOG.debugf("Requesting DC token with URL %s and parameters %s", new Object[]{url, params.keySet()});
		}
		return restClient.cryptexPost(BootstrapToken.class, url, params, "Bootstrap.Gendc");
	}
	
	public BootstrapToken getCloudToken(BootstrapTokenSpec spec) {
		String url = CryptexResourceURL.BOOTSTRAP_GEN_CLOUD.getURL(getBaseURL());
		MultivaluedMap<String, String> params = spec.toMap();
		addUserInfo(params);
		if(LOG.isDebugEnabled()) {
			LOG.debugf("Requesting DC token with URL %s and parameters %s", new Object[]{url, params.keySet()});
		}
		return restClient.cryptexPost(BootstrapToken.class, url, params, "Bootstrap.Gencloud");
	}
	
	public BootstrapCredentialListing getAvailableListing() {
		// Unlike the token methods, this builds the resource URL without the base URL from in, and
		// sends only the credentials.
		String url = CryptexResourceURL.BOOTSTRAP_LIST.getURL();
		MultivaluedMap<String, String> params = new MultivaluedMapImpl();
		addUserInfo(params);
		if(LOG.isDebugEnabled()) {
			LOG.debugf("Requesting DC token with URL %s and parameters %s", new Object[]{url, params.keySet()});
		}
		return restClient.cryptexPost(BootstrapCredentialListing.class, url, params, "Bootstrap.List");
	}
	
	/**
	 * Validation runs before any field is set, so a rejected call leaves earlier credentials in
	 * place. It returns this for chaining.
	 */
	public BootstrapTokenRemoteClient forUser(String user, String password, PasswordPolicy policy) {
		validateUserCredential(user, password, policy);
		this.user = user;
		this.password = password;
		this.policy = policy;
		return this;
	}
	
	public BootstrapTokenRemoteClient in(NetflixConfiguration.EnvironmentEnum env) {
		// Resolves the URL at once, so a later change to the property is not seen until in is
		// called again.
		this.baseURL = getBaseURL(env);
		return this;
	}

	public void validateUserCredential(String user, String password, PasswordPolicy policy) {
		// StringUtils.isEmpty rejects null and empty strings but accepts strings made only of
		// whitespace.
		Preconditions.checkArgument(!StringUtils.isEmpty(user), "User ID can't be empty");
		Preconditions.checkArgument(!StringUtils.isEmpty(password), "User password can't be empty");
		Preconditions.checkNotNull(policy, "Password policy can't be null");
	}

	public CryptexRestClientAdapter getRestClient() {
		return restClient;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public PasswordPolicy getPolicy() {
		return policy;
	}

	public String getBaseURL() {
		return baseURL;
	}
}
