/*
 * Lazily created singleton that fetches instance user data over HTTP, finds lines assigning the
 * truststore and keystore password properties, decrypts their values with AES and writes them into
 * configuration. The constructor reads the retry count and a hex key from configuration and
 * registers the "UDFClient" REST client. initializeStorePasswords returns true at once in the ndc
 * datacenter; otherwise downloadPasswords repeats requests until both passwords are found.
 * setupStorePasswords scans the body line by line, and retrieveUdfProperty matches, unquotes and
 * decrypts each value.
 */
package com.netflix.discovery;

import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.NIWSClientException;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.RestClientFactory;
import com.netflix.util.AESEncrypter;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;

public class UdfBasedPasswdRetriever {

	private static final String DISCOVERY_ENCRYPTION_KEY_PROPERTY_NAME = "discoverybootstrapfallback.Encryption.Key";
	private static final String DISCOVERY_USERDATA_KEYFETCH_NUMRETRIES = "discoverybootstrapfallback.UserDataKeyFetch.NumRetries";

	private String secretKey = null;
	
	/**
	 * Static but assigned in the constructor; retrieveUdfProperty uses it to decrypt every matched
	 * value.
	 */
	static AESEncrypter encrypter = null;
	
	private static volatile UdfBasedPasswdRetriever _instance = null;

	/**
	 * Number of retries after the first attempt, so the default 3 allows up to 4 requests.
	 */
	private int userDataKeyFetchNumRetries = 3;
	
	private RestClient restClient;
	
    private static final String s_UserDataUrl =   "http://169.254.169.254/1.0/user-data";
	
    private static final ILog logger = LogManager.getLogger(UdfBasedPasswdRetriever.class);

	private UdfBasedPasswdRetriever() {

		try {
			// The default is passed as the string "3", so an absent property keeps 3; a
			// non-numeric value throws NumberFormatException, which is caught and leaves 3 in
			// place.
			String sNumRetries = NetflixConfiguration.getInstance().getString(DISCOVERY_USERDATA_KEYFETCH_NUMRETRIES, "" + userDataKeyFetchNumRetries);
			userDataKeyFetchNumRetries = Integer.parseInt(sNumRetries);
		} catch (Exception ex) {
			logger.warnf("Unable to read in the value for property: %s.. Will use the default value: %d", new Object[]{DISCOVERY_USERDATA_KEYFETCH_NUMRETRIES, userDataKeyFetchNumRetries});
		}

		try {
			secretKey = NetflixConfiguration.getInstance().getString(DISCOVERY_ENCRYPTION_KEY_PROPERTY_NAME);
			// An absent or empty key is turned into an exception so the same catch below logs it.
			if (secretKey == null || secretKey.length() == 0) {
				throw new RuntimeException("Value for property: " + DISCOVERY_ENCRYPTION_KEY_PROPERTY_NAME + " was not found or empty");
			}

			// The key is hex-encoded text, converted to raw bytes for the AES key spec.
			byte[] keyBytes = AESEncrypter.hexStringToByteArray(secretKey);
			SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
			encrypter = new AESEncrypter(skeySpec);
		} catch (Exception ex) {
			// Key or cipher failures are logged but not rethrown, so construction still goes on to
			// create the REST client.
			logger
			.error(
					"Cannot Initialize Cipher. Usually this is a result of not having the right Java Security related JARs and policy files for AES 256 bit encryption/decryption.",
					ex);
		}
		
        // Create a rest client
		try {
			// A failure here aborts the constructor, so getInstance throws and leaves _instance
			// null; the next call tries again.
			restClient = RestClientFactory.registerRestClientUsingProperties("UDFClient");
		} catch (NIWSClientException e) {
			// Something wrong with your configuration
			throw new RuntimeException("Unable to create restclient to get UDF information", e);
		}

	}

	/**
	 * Synchronized on the class, so concurrent first calls create one instance.
	 */
	public synchronized static UdfBasedPasswdRetriever getInstance() {

		if (_instance == null) {
			_instance = new UdfBasedPasswdRetriever();
		}
		return _instance;
	}


	public boolean initializeStorePasswords() {

		// If this an ndc cell then just return with true.

		String datacenter = NetflixConfiguration.getDatacenter();
		// A null datacenter is not treated as ndc and goes on to download the passwords.
		if (datacenter != null
				&& datacenter
				.equals(NetflixConfiguration.DatacenterEnum.ndc.name())) {
			return true;
		}
		return downloadPasswords();
	}

	private boolean downloadPasswords() {



		boolean done = false;

		int tryNum = 0;
		// Stops on the first attempt that finds both passwords; with retries at 3, tryNum runs 1
		// through 4.
		while (!done && tryNum <= userDataKeyFetchNumRetries) {
			tryNum++;

			IClientResponse response = null;
			try {
				logger.info("Making call to User Data. Attempt num:" + tryNum);
				response = restClient
						.get(new URI(s_UserDataUrl));
				// A non-200 status is only logged; the body is still read and parsed.
				if (response.getStatus() != 200) {
					logger.error("Non 200 return code: "
							+ response.getStatus());
				}
				InputStream userDataIn = response
						.getRawEntity();

				done = setupStorePasswords(userDataIn);
			} catch (Exception ex) {
				logger
				.error(
						"(Ignore if you are NOT deployed in the Cloud) Unable to obtain Amazon EC2 UserData: "
								+ ex.getMessage());
			} finally {
				// Each response is released whether parsing succeeded or threw.
				if (response != null) {
					response.releaseResources();
				}
			}
		}


		return done;
	}

	private boolean setupStorePasswords(InputStream userDataIn) {

		boolean gotTrustStorePassword = false;
		boolean gotKeyStorePassword = false;
		String trustStorePasswordKey = "netflix.discovery.bootstrap.fallback.truststore.passwd";
		String keyStorePasswordKey = "netflix.discovery.bootstrap.fallback.keystore.passwd";

		DataInputStream in = null;
		try {

			in = new DataInputStream(userDataIn);

			// Read the user data line by line
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			// TODO: This is very simple code and a lot inefficient code. Revisit if it ever becomes an issue.
			String strLine;
			// Each flag, once true, stops further matching for its key, so a later line cannot
			// overwrite a found value.
			while ((strLine = br.readLine()) != null) {
				if (!gotTrustStorePassword) {
					gotTrustStorePassword = retrieveUdfProperty(trustStorePasswordKey, strLine);
				}
				if (!gotKeyStorePassword) {
					gotKeyStorePassword = retrieveUdfProperty(keyStorePasswordKey, strLine);
				}

				if (gotTrustStorePassword && gotKeyStorePassword) {
					// We have found what we want.
					break;
				}
			}

		} catch (Exception ex) {
			// A read error keeps whatever was found so far; if either password is still missing
			// the method returns false.
			logger.error(
					"Error while reading and parsing Amazon Ec2 instance's User Data: "
							+ ex.getMessage(), ex);

		} finally {
			// Close the input stream
			if (in != null) {
				try {
					in.close();
				} catch (Throwable th) {
				}
			}
		}

		// Both passwords are needed; one alone counts as failure and triggers another download
		// attempt.
		boolean retval = gotTrustStorePassword && gotKeyStorePassword;

		if (!retval) {
			logger.warnf("cannot get keystore and truststore password from user data. Please set the following two properties locally: %s, %s", new Object[]{trustStorePasswordKey, keyStorePasswordKey});
		}
		return retval;
	}


	private boolean retrieveUdfProperty(String propertyKey, String strLine) {

		boolean gotProperty = false;

		// Matches the key, optional spaces, '=', optional spaces, then captures the rest of the
		// line; find is unanchored, so a line like "export key = abc" still yields "abc".
		Pattern propertyPattern = Pattern.compile(String.format("%s\\s*=\\s*(.*)", propertyKey));

		Matcher propertyMatcher = propertyPattern.matcher(strLine.trim());

		// The greedy capture runs to the end of the line, so a line gives at most one match.
		while (propertyMatcher.find()) {

			String value = propertyMatcher.group(1);

			// If a quote appears anywhere, the first and last characters are dropped: "\"abc\""
			// becomes abc.
			if ( value != null && value.contains("\"") ) {
				value = value.substring(1, value.length() - 1); // chop of first and last characters which are quotes
			}

			if ( value != null ) {
				// The decrypted text is stored under the same key the line used.
				NetflixConfiguration.getConfigInstance().setProperty(propertyKey, encrypter.decrypt(value));
				gotProperty = true;

				logger.info("Succesfully obtained property " + propertyKey);
			}
		}

		return gotProperty;
	}


}
