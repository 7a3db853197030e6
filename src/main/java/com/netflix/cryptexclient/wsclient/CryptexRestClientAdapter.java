package com.netflix.cryptexclient.wsclient;

import com.google.common.base.Preconditions;
import com.netflix.cryptexclient.CryptexServiceCommunicationException;
import com.netflix.cryptexclient.bootstrap.data.BootstrapClientCredential;
import com.netflix.cryptexclient.bootstrap.data.BootstrapTokenPayload;
import com.netflix.cryptexclient.wsclient.domain.ErrorResponse;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.NFMultivaluedMap;
import com.netflix.niws.client.NIWSClientException;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.ssl.NiwsClientKeystore;
import com.netflix.niws.client.ssl.factory.ByteArraySslContextFactory;
import com.netflix.niws.client.ssl.factory.ClientSslSocketFactoryException;
import com.netflix.servo.monitor.DynamicTimer;
import com.netflix.servo.monitor.MonitorConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

/**
 * Adapter class that communicates with cryptex web service.  Supports get/post to cryptex web service; 
 * handles redirects and will translate error response into appropriate exception.
 */
public class CryptexRestClientAdapter {

	/**
	 * OID of the certificate extension whose IA5 string getWorkingAppID reads from the rest
	 * client's keystore.
	 */
	public static final String CRYPTEX_CLIENT_OID = "1.3.6.1.4.1.10949.1.1";
	private final IRestClientAdapter delegate;

	private static final ILog logger = LogManager.getLogger(CryptexRestClientAdapter.class);
	/**
	 * Read once when the class loads, so changing the logger level later does not turn the debug
	 * lines below on or off.
	 */
	private static final boolean debug = logger.isDebugEnabled();
	
	/**
	 * Constructor requiring a rest client adapter.  
	 * @param client - rest client adapter for communication with the service
	 */
	public CryptexRestClientAdapter(IRestClientAdapter client) {
		delegate = client;
	}
	
	/**
	 * Sends params as a POST and returns the success entity as entityClass. A 307 is followed by
	 * recursing with the same params. Any other failure is turned into an exception by
	 * extractException. Each hop records its own timer sample.
	 */
	public <E> E cryptexPost(Class<E> entityClass, String requestURI, MultivaluedMap<String, String> params,
			String tracerName) {
		if (debug) {
			logger.debug("Performing cryptexPost call to URL = '" + requestURI + "'");
		}

		IClientResponse resp = null;
		// Start time for the timer in finally, which runs on success, on error and after a
		// redirect alike.
		long startTime = System.currentTimeMillis();
		boolean wasThereError = false;

		try {
			resp = delegate.post(new URI(requestURI), params);

			if (resp.isSuccess()) {
				return resp.getEntity(entityClass);
			}

			if (resp.getStatus() != Response.Status.TEMPORARY_REDIRECT.getStatusCode()) {
				// extractException can throw itself: on a 404, or with NIWSClientException while
				// reading the error body. Otherwise the exception it returns is thrown here.
				throw extractException(resp);
			}
			// Follow the redirect to the location given by the server.
			String newURI = resp.getHeaders().getFirst("Location");
			// Only a redirect straight back to requestURI is refused here.
			if (newURI.equals(requestURI)) {
				throw new IllegalStateException(String.format("Request URI %s is identical to the redirected URI %s", newURI, requestURI));
			}
			
			// This call runs before this frame's finally. The first response is released only
			// after the whole redirect chain returns, and each hop's time includes the hops after
			// it.
			return cryptexPost(entityClass, newURI, params, tracerName);
		} catch (NIWSClientException e) {
			// Only transport failures tag the timer error=true. Exceptions translated from error
			// responses and bad URIs leave the tag false.
			wasThereError = true;
			throw new CryptexServiceCommunicationException(String.format("Encountered problem submitting a POST request to server at '%s', and the message is %s",
					requestURI, e.getMessage()), e);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(String.format("The URL '%s' is not a valid URI: %s", requestURI, e.getMessage()), e);
		} finally {
			DynamicTimer.record(MonitorConfig.builder(tracerName).withTag("class", getClass().getSimpleName())
					.withTag("op", "POST").withTag("error", Boolean.toString(wasThereError)).build(),
					(System.currentTimeMillis() - startTime), TimeUnit.MILLISECONDS);
			
			// resp is still null when the URI is invalid or the delegate call throws, so there is
			// nothing to release.
			if (resp != null)
				resp.releaseResources();
		}
	}
	
	/**
	 * Turns a response that is neither a success nor a redirect into an exception. A 404 throws
	 * IllegalStateException at once without reading a body. Any other status is read as an
	 * ErrorResponse and mapped by WSErrorHandlingUtil.
	 */
	private RuntimeException extractException(IClientResponse resp) throws NIWSClientException {
		if (resp.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
			throw new IllegalStateException(String.format("Resource %s is not found with status code: %d", resp.getRequestedURI(), resp.getStatus()));
		}

		ErrorResponse errResp = resp.getEntity(ErrorResponse.class);

		return WSErrorHandlingUtil.translate(errResp);
	}
	
	/**
	 * Appends each value as a matrix parameter ";key=value", encoded as UTF-8 form data, then does
	 * a GET with no query params. Null and empty values are skipped, and keys are not encoded.
	 * Example: "/keys" with {name:["a b"], v:["", "2"]} gives "/keys;name=a+b;v=2", in the map's
	 * iteration order.
	 */
	public <E> E cryptexMatrixGet(Class<E> entityClass, String requestURI, NFMultivaluedMap<String, String> params,
			String tracerName) {
		StringBuilder urlBuilder = new StringBuilder(requestURI);
		
		for (Map.Entry<String, List<String>> entry : params.entrySet()) {
			for (String value : entry.getValue()) {
				if (StringUtils.isEmpty(value)) {
					continue;
				}
				try {
					urlBuilder.append(";").append(entry.getKey()).append("=")
					.append(URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// Every Java platform must support UTF-8, so this branch is not expected to
					// run.
					throw new IllegalStateException("UTF-8 must be supported");
				}
			}
		}
		
		return cryptexGet(entityClass, urlBuilder.toString(), null, tracerName);
	}
	
	/**
	 * Retrieve the contents of the URI as a type.  This method follows TEMPORARY_REDIRECT
	 * status codes; a redirect to the same URI as the request is rejected.
	 * 
	 * @param entityClass - to translate the HTTP response into
	 * @param requestURI - URI to retrieve
	 * @param params - name-value pairs to create query string out of; pass {@code null} if there are no params
	 * @param tracerName - name used for recording metrics
	 * @return the response entity
	 */
	public <E> E cryptexGet(Class<E> entityClass, String requestURI, NFMultivaluedMap<String, String> params,
			String tracerName) {
		if (debug) {
			logger.debug("Performing cryptexGet call to URL = '" + requestURI + "'");
		}

		IClientResponse resp = null;
		long startTime = System.currentTimeMillis();
		boolean wasThereError = false;
		try {

			
			// Make the restclient call
			resp = delegate.get(new URI(requestURI), params);

			if (resp.isSuccess()) {
				return resp.getEntity(entityClass);
			}

			if (resp.getStatus() != Response.Status.TEMPORARY_REDIRECT.getStatusCode()) {
				throw extractException(resp);
			}
			// Follow the redirect to the location given by the server.
			String newURI = resp.getHeaders().getFirst("Location");
			if (newURI.equals(requestURI)) {
				throw new IllegalStateException(String.format("Request URI %s is identical to the redirected URI %s", newURI, requestURI));
			}
			
			// Same redirect rule as cryptexPost; the query params are sent again to the new
			// location.
			return cryptexGet(entityClass, newURI, params, tracerName);
		} catch (NIWSClientException e) {
			wasThereError = true;
			throw new CryptexServiceCommunicationException(String.format("Encountered problem submitting a GET request to server at '%s' with parameter %s: %s.",
					requestURI, params, e.getMessage()), e);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(String.format("The URL '%s' is not a valid URI: %s", requestURI, e.getMessage()), e);
		} finally {
			DynamicTimer.record(MonitorConfig.builder(tracerName).withTag("class", getClass().getSimpleName())
					.withTag("op", "GET").withTag("error", Boolean.toString(wasThereError)).build(),
					(System.currentTimeMillis() - startTime), TimeUnit.MILLISECONDS);

			if (resp != null)
				resp.releaseResources();
		}
	}
	
	/**
	 * Get the internal restClient.  Exposed to support initializing and querying metrics from this client
	 * in later stages of initialization.
	 * @return the internal restclient this class is working on behalf of
	 */
	public RestClient getRestClient() {
		return delegate.getRestClient();
	}
	
	/**
	 * Reads the app ID from the CRYPTEX_CLIENT_OID extension of the certificate in the rest
	 * client's keystore. Every failure becomes IllegalStateException, and a NullPointerException
	 * is reported as keystores not being initialized.
	 */
	public String getWorkingAppID(){
		try {
			NiwsClientKeystore ncs = new NiwsClientKeystore(delegate.getRestClient().getKeyStore());
			return ncs.getIA5StringForExtension(CRYPTEX_CLIENT_OID);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(String.format("Keystore exception determining working app ID with error: %s", e.getMessage()), e);
		} catch (CertificateException e) {
			throw new IllegalStateException(String.format("Certificate exception determining working app ID with error: %s", e.getMessage()), e);
		} catch (IOException e) {
			throw new IllegalStateException(String.format("IOException pulling OID %s from keystore with error %s", CRYPTEX_CLIENT_OID, e.getMessage()), e);
		} catch (NullPointerException npe) {
			throw new IllegalStateException("NPE when checking working appID.  Did you initialize cryptexclient/platform with keystores?", npe);
		}
	}
	
	/************************************************************************************************************************************
	 * The following code provides a means of resetting the ssl context of the client via a bootstrap payload.
	 ************************************************************************************************************************************/
	/**
	 * Method used to set bootstrap tokens at runtime (e.g. when the client does not provide a token at initialization time).
	 * This method will set the internal restclient to use the SSL context built from the token's credentials.
	 * @param tokenPayload - bootstrap token payload holding the keystore and truststore
	 */
	public void setRuntimeSSLContextFactoryViaBootstrapToken(BootstrapTokenPayload tokenPayload) {
		logger.infof("Attempting to configure ssl context via token playload originally from [user / machine] = [%s / %s]", tokenPayload.getOriginatingUser(), tokenPayload.getOriginatingMachine());
		
		Set<BootstrapClientCredential> clientCredentials = tokenPayload.getClientCredentials();
		// Only one credential is used. When there are several, the choice depends on the set's
		// iteration order.
		if(clientCredentials.size() > 1) {
			logger.warnf("Warning, more than one 1 client credentials found (%d found); will use the first one found at random", clientCredentials.size());
		}
		if(clientCredentials.isEmpty()) {
			logger.warnf("Empty credentials found in token payload");
			throw new IllegalArgumentException("Empty credentials found in token payload");
		}
		
		BootstrapClientCredential cred = clientCredentials.iterator().next();
		
		// Only the password lengths are logged, never the passwords.
		logger.infof("Attempting to set runtime SSL context from token payload.  [Credential Name / KSPW Length / TS PS Length] = [%s / %d / %d]", 
					cred.getName(), cred.getKeystorePw().length(), tokenPayload.getTruststorePw().length());
		setRuntimeSSLContextFactory(cred.getKeystore(), cred.getKeystorePw(), tokenPayload.getTruststore(), tokenPayload.getTruststorePw());
	}
	
	/**
	 * Method used to set the SSL context of the underlying rest client at runtime if the client isn't given a 
	 * proper token on startup.
	 * 
	 * @param keystore - keystore bytes
	 * @param keystorePW - keystore password
	 * @param truststore - truststore bytes
	 * @param truststorePW - truststore password
	 * @throws IllegalArgumentException if the ssl context cannot be created from the parameters
	 */
	public void setRuntimeSSLContextFactory(byte[] keystore, String keystorePW, byte[] truststore, String truststorePW) {
		// A null fails fast with NullPointerException, before anything is logged or the client is
		// touched.
		Preconditions.checkNotNull(keystore);
		Preconditions.checkNotNull(keystorePW);
		Preconditions.checkNotNull(truststore);
		Preconditions.checkNotNull(truststorePW);
		
		logger.infof("Setting keystore with byte length [%d] and pw length [%d] and truststore length [%d] and truststore pw length [%d]", 
						keystore.length, keystorePW.length(), truststore.length, truststorePW.length());
		
		try {
			// This constructor takes the truststore first and then the keystore, the reverse of
			// this method's parameter order.
			ByteArraySslContextFactory contextFactory = new ByteArraySslContextFactory(truststore, truststorePW.toCharArray(), keystore, keystorePW.toCharArray());
			logger.infof("Resetting SSLSocketFactory on rest client: %s", delegate.getRestClient().getRestClientName());
			// Replaces the SSL socket factory on the delegate's rest client, so later requests
			// through it use the new context.
			delegate.getRestClient().resetSSLSocketFactory(contextFactory);
		} catch (ClientSslSocketFactoryException e) {
			throw new IllegalArgumentException("Unable to create byte array ssl context from provided parameters.", e);
		}
	}
}
