/*
 * Builds and signs AWS query-style requests with HMAC. The Builder collects the verb, service URL,
 * API version, algorithm, credentials and extra parameters into a sorted map. build() then adds
 * the common parameters: signature method, version, access key id, signature version 2, a UTC
 * timestamp and, for session credentials, a security token. generateSignedURL turns that map into
 * a canonical query string, signs the verb, host, path and query, and appends the encoded
 * signature. The header methods instead sign only a date string, from the local clock, a caller's
 * Date or a remote server's Date header, and return Date and authorization headers.
 */
package com.netflix.aws;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSSessionCredentials;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * AWSRequest generates AWS signed request. Client can apply any signing
 * algorithm like HmacSHA256 and HmacSHA1. See @generateSignedURL and 
 * @generateAuthorizationHeaders methods 
 * 
 */

public class AWSRequest {

    private final static ILog logger = LogManager.getLogger(AWSRequest.class);

    // HttpVerb
    public static enum HttpVerb {
        GET, POST, PUT, DELETE, HEAD
    }

    // HTTP Signature Algorithm
    public static enum Algorithm {
        HmacSHA256, HmacSHA1
    }

    // AWS common request parameters
    public static enum RequiredParam {
        Version, SignatureVersion, SignatureMethod, Timestamp, AWSAccessKeyId, Signature, SecurityToken
    }

    /**
     * Format for the Timestamp parameter: UTC with milliseconds and a literal Z. FastDateFormat
     * can be shared across threads, so unlike the other formatter it is used without a lock.
     */
    private static final FastDateFormat ISO_8601_DATE_FORMATTER = FastDateFormat
            .getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    TimeZone.getTimeZone("UTC"));

    // EEE, dd MMM yyyy HH:mm:ss z for example Tue, 09 Aug 2011 23:47:23 GMT
    private static final SimpleDateFormat ROUTE53_DATE_FORMATTER = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss z");
    /**
     * Created by getDateResource on first use, then reused for every server-date request made
     * through this instance.
     */
    private WebResource dateResource = null;

    private HttpVerb _httpMethod;
    /**
     * Scheme, host and path all come from setServiceUrl and are joined in that order to form the
     * signed URL; host and path also go into the string to sign.
     */
    private String _targetEndpoint;
    private String _targetRequestPath;
    private String _targetScheme; // HTTP or
    // HTTPS
    private AWSCredentialsProvider _credentialsProvider;
    private String _version;
    /**
     * Used when setAlgorithm is never called. The enum name is passed both to Mac.getInstance and
     * as the SignatureMethod value, so each constant must match a JCE algorithm name.
     */
    private Algorithm _algorithm = Algorithm.HmacSHA256;
    /**
     * The TreeMap keeps parameters in case-sensitive key order, which the canonical query string
     * depends on; for example AWSAccessKeyId sorts before Action because 'W' precedes 'c'. A
     * repeated key keeps its last value.
     */
    private Map<String, String> _sortedParamMap = new TreeMap<String, String>();

    /**
     * Private constructor
     */
    private AWSRequest() {
    }

    /**
     * Creates an instance of AWSReqest with supplied credential provider 
     * @param credentialsProvider return the AWS credentials used to sign the request.
     */
    public AWSRequest(AWSCredentialsProvider credentialsProvider) {
        // Only the credentials are set here, which is all the header-signing methods read, and the
        // algorithm stays HmacSHA256. generateSignedURL also reads the verb, host, path and
        // scheme, and only the Builder sets those.
        if (credentialsProvider == null)
            throw new IllegalArgumentException("credentialsProvider arg is null");
        // The provider is asked here only to reject one that has no credentials; signing asks it
        // again on every call.
        if (credentialsProvider.getCredentials() == null)
            throw new IllegalArgumentException(
                    "credentialsProvider contains null credentials");
        this._credentialsProvider = credentialsProvider;
    }

    public static final class Builder {
        private AWSRequest result;

        private Builder() {
            // Every setter writes straight into this single instance, and build returns that same
            // object.
            result = new AWSRequest();
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder setHttpMethod(HttpVerb method) {
            result._httpMethod = method;
            return this;
        }

        /**
         * @param url -
         *            for example, https://sdb.amazonaws.com.
         */
        public Builder setServiceUrl(String url) {
            URI endpoint = null;
            try {
                // The whole URL is lowercased, so scheme, host and path all end up in lower case.
                // A string with no scheme, such as a bare host name, parses with a null host, and
                // build then rejects it.
                endpoint = new URI(url.toLowerCase());
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Invalid service URL!", e);
            }
            result._targetEndpoint = endpoint.getHost();
            String path = endpoint.getPath();
            // A URL with no path is treated as "/", so the URL and the string to sign always
            // contain a path.
            if (path == null || path.length() == 0)
                result._targetRequestPath = "/";
            else
                result._targetRequestPath = path;
            result._targetScheme = endpoint.getScheme();
            return this;
        }

        /**
         * @param credentialsProvider return the AWS credentials used to sign the request.
         */
        public Builder setCredentialsProvider(AWSCredentialsProvider credentialsProvider) {
            if (credentialsProvider == null)
                throw new IllegalArgumentException("credentialsProvider arg is null");
            if (credentialsProvider.getCredentials() == null)
                throw new IllegalArgumentException(
                        "credentialsProvider contains null credentials");
            result._credentialsProvider = credentialsProvider;
            return this;
        }

        public Builder setVersion(String version) {
            result._version = version;
            return this;
        }

        public Builder setAlgorithm(Algorithm algorithm) {
            result._algorithm = algorithm;
            return this;
        }

        public Builder addRequestParam(String key, String value) {
            result._sortedParamMap.put(key, value);
            return this;
        }

        public AWSRequest build() {
            // The checks run in this order, so only the first missing value is reported. The
            // algorithm needs no check because it has a default.
            if (this.result._credentialsProvider == null) {
                throw new IllegalArgumentException("credentials is required!");
            }
            if (this.result._httpMethod == null) {
                throw new IllegalArgumentException("Must specify Http verb!");
            }
            if (this.result._targetEndpoint == null
                    || this.result._targetRequestPath == null) {
                throw new IllegalArgumentException("Must specify valid serviceUrl!");
            }
            if (this.result._version == null) {
                throw new IllegalArgumentException("Must specify API version!");
            }
            AWSCredentials credentials = 
                this.result._credentialsProvider.getCredentials();
            // These puts run after any addRequestParam calls, so they overwrite a caller-added
            // parameter with the same name.
            this.result._sortedParamMap.put(RequiredParam.SignatureMethod.name(),
                    this.result._algorithm.name());
            this.result._sortedParamMap.put(RequiredParam.Version.name(),
                    this.result._version);
            this.result._sortedParamMap.put(RequiredParam.AWSAccessKeyId.name(),
                    credentials.getAWSAccessKeyId());
            this.result._sortedParamMap.put(RequiredParam.SignatureVersion.name(),
                    "2");
            // The timestamp is fixed when build runs, not when the URL is later signed.
            this.result._sortedParamMap.put(RequiredParam.Timestamp.name(),
            		ISO_8601_DATE_FORMATTER.format(System.currentTimeMillis()));
            // Temporary credentials also send their session token as the SecurityToken parameter,
            // and it is signed along with the rest.
            if (credentials instanceof AWSSessionCredentials) {
                AWSSessionCredentials sessionCredentials = (AWSSessionCredentials) credentials;
                this.result._sortedParamMap.put(RequiredParam.SecurityToken.name(), 
                        sessionCredentials.getSessionToken());
            }
            return this.result;
        }
    }

    /**
     * Generate signed URL
     * 
     * @return signed URL in String
     */
    public String generateSignedURL() {
        StringBuilder builder = new StringBuilder();
        // The query string is computed once and used both in the URL and in the string to sign, so
        // the two match exactly.
        String canonicalizedQueryString = generateCanonicalizedQueryString();
        builder.append(_targetScheme).append("://");
        // Signature is appended after the sorted parameters and is never put in the map, so it is
        // not part of the data it signs.
        builder
                .append(_targetEndpoint)
                .append(_targetRequestPath)
                .append('?')
                .append(canonicalizedQueryString)
                .append('&')
                .append(RequiredParam.Signature.name())
                .append('=')
                .append(
                        generateSignatureURLEncode(generateStringToSign(canonicalizedQueryString)));

        return builder.toString();
    }

    /**
     * Generate Authorization Headers.
     * 
     * @return Authorization Headers in Map<String, String>
     */
    public Map<String, String> generateAuthorizationHeaders() {
        // Signs the local clock's current time.
        return this.generateAuthorizationHeaders(new Date());
    }

    /**
     * Generate Authorization Headers with Route53 server date.
     * 
     * @return Authorization Headers in Map<String, String>
     */
    public Map<String, String> generateAuthorizationHeadersWithServerDate() throws AWSException{
        WebResource resource = getDateResource();
        ClientResponse response = null;
        try {
            response = resource.get(ClientResponse.class);
            // The server's Date header is signed as-is and returned unchanged as the Date header,
            // so local clock skew cannot make the signature invalid. A missing header causes a
            // failure during signing, which is wrapped like any other error.
            String serverDate = response.getHeaders().getFirst("Date");
            return this.generateAuthorizationHeaders(serverDate);
        }
        catch (Exception e) {
            // Every failure, whether from the HTTP call or from signing, surfaces as AWSException.
            throw new AWSException(e);
        }
        finally {
            if (response != null) {
                // Closing releases the connection. An error while closing is ignored so it cannot
                // replace the result or the original exception.
                try {response.close();} catch (Exception e) {}
            }
        }
    }

	private WebResource getDateResource() {
		// The Jersey client is built only on first use, and the resource is cached per instance.
		if (dateResource == null) {
            // wrong date and time can cause signature validation to fail. We get the server
            // current date and time from https://route53.amazonaws.com/date for
            // Authorization signing.
            ClientConfig cc = new DefaultClientConfig();
            Client client = Client.create(cc); 
            dateResource = client.resource("https://route53.amazonaws.com")
            								.path("/date");
        }
		return dateResource;
	}

    /*
     * Generate signature for Authorization Header
     */
    private Map<String, String> generateAuthorizationHeaders(String date) {
        // Credentials are read again from the provider, so keys it has refreshed are used.
        AWSCredentials credentials = this._credentialsProvider.getCredentials();
        Map<String, String> map = new HashMap<String, String>();
        StringBuilder builder = new StringBuilder();
        // Only the date string is signed, so the Date header must carry exactly this text.
        String signature = generateSignature(date);
        // The result has the form AWS3-HTTPS
        // AWSAccessKeyId=<id>,Algorithm=HmacSHA256,Signature=<base64>.
        builder.append("AWS3-HTTPS").append(' ').append(
                RequiredParam.AWSAccessKeyId.name()).append('=').append(
                credentials.getAWSAccessKeyId()).append(',');
        builder.append("Algorithm").append('=').append(this._algorithm.toString())
                .append(',');
        builder.append(RequiredParam.Signature.name()).append('=')
                .append(signature);
        map.put("Date", date);
        map.put("X-Amzn-Authorization", builder.toString());
        // Session credentials add their token as a separate header instead of a query parameter.
        if (credentials instanceof AWSSessionCredentials) {
            AWSSessionCredentials sessionCredentials = (AWSSessionCredentials ) credentials;
            map.put("x-amz-security-token", sessionCredentials.getSessionToken());
        }
        return map;
    }

    /**
     * Generate Authorization Headers.
     * 
     * @return Authorization Headers in Map<String, String> 
     */
    public Map<String, String> generateAuthorizationHeaders(Date date) {
    	String toSign;
    	// SimpleDateFormat keeps mutable state and is not thread-safe, so the shared static
    	// instance is locked while it formats.
    	synchronized (ROUTE53_DATE_FORMATTER) {
    	    toSign = ROUTE53_DATE_FORMATTER.format(date);
    	}
        return this.generateAuthorizationHeaders(toSign);
    }

    /*
     * URL encoder
     */
    private String urlEncode(String data) {
        String urlEncoded = null;
        try {
            // URLEncoder does HTML form encoding; the replaces below turn its output into the
            // percent-encoding the signature expects.
            urlEncoded = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("urlEncode failed!", e);
        }
        // Worked example: "a b*~" encodes to "a+b*%7E", and the three replaces give "a%20b%2A~". A
        // literal '+' in the input is already encoded as %2B, so only spaces become %20.
        urlEncoded = urlEncoded.replace("%7E", "~");
        urlEncoded = urlEncoded.replace("*", "%2A");
        urlEncoded = urlEncoded.replace("+", "%20");
        return urlEncoded;
    }

    /*
     * Build canonical query string
     */
    private String generateCanonicalizedQueryString() {
        StringBuilder result = new StringBuilder();
        // Each key and value is encoded separately, and the pairs are joined with '&' in the map's
        // sorted order; an empty map gives an empty string.
        for (Iterator<Entry<String, String>> iter = _sortedParamMap.entrySet()
                .iterator(); iter.hasNext();) {
            Entry<String, String> entry = iter.next();
            result.append(urlEncode(entry.getKey())).append('=').append(
                    urlEncode(entry.getValue()));
            // Checking hasNext prevents a trailing '&', which would change the signed text.
            if (iter.hasNext()) {
                result.append('&');
            }
        }
        return result.toString();
    }

    /*
     * Build signing string
     */
    private String generateStringToSign(String canonicalizedQueryString) {
        StringBuilder stringToSign = new StringBuilder();
        // The four parts (verb, host, path, query) are separated by newlines, e.g. "GET", the
        // lower-case host, "/" and the query. The server rebuilds the same text, so any change in
        // order or separators breaks verification.
        stringToSign.append(_httpMethod.name()).append('\n').append(
                _targetEndpoint).append('\n').append(_targetRequestPath).append(
                '\n').append(canonicalizedQueryString);

        return stringToSign.toString();
    }

    /*
     * Signing
     */
    private String generateSignatureURLEncode(String data) {
        try {
            // A base64 signature can contain '+', '/' and '=', so it is percent-encoded before it
            // goes into the URL.
            return urlEncode(generateSignature(data));
        } catch (Exception e) {
            throw new RuntimeException("Failed @ signing w/ supplied algorithm!", e);
        }
    }

    /*
     * Signing
     */
    private String generateSignature(String data) {
        try {
            // A new Mac is created on each call because Mac instances hold state; the enum name
            // serves as the JCE algorithm name.
            Mac hmac = Mac.getInstance(_algorithm.name());
            SecretKeySpec secretKey = new SecretKeySpec(this._credentialsProvider
                    .getCredentials().getAWSSecretKey().getBytes(),
                    _algorithm.name());
            hmac.init(secretKey);
            // The HMAC is computed over the UTF-8 bytes of the data, and the result is
            // base64-encoded as a single line.
            byte[] signature = Base64.encodeBase64(hmac.doFinal(data
                    .getBytes("UTF-8")));

            return new String(signature);
        } catch (Exception e) {
            // Checked JCE and encoding exceptions are rethrown as an unchecked exception.
            throw new RuntimeException("Failed @ signing w/ supplied algorithm!", e);
        }
    }
}
