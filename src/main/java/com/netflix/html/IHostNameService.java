package com.netflix.html;

/**
 * This interface supplies functionality for getting standard hostname prefixes
 * for use in links. Clients will implement this service in order to support
 * multiple environments (prod, test, etc).
 */
public interface IHostNameService {
	/**
	 * In DefaultHostNameService each prefix is a scheme and host with no trailing slash.
	 */
	String getRssPrefix();

	String getJavaPrefix();

	String getSecureJavaPrefix();

	String[] getImagePrefixes();

	String getInternalJavaPrefix();

	String getInternalSecureJavaPrefix();
}
