/*
 * Returns fixed link prefixes: each Java prefix, internal or public, joins an http or https scheme
 * to the one WWW host, and RSS uses its own host.
 */
package com.netflix.html;

/**
 * Default implementation of IHostNameService that clients should override.
 */
public class DefaultHostNameService implements IHostNameService {
	private static final String WWW = "www.netflix.com";
	private static final String[] EMPTY_IMAGES = new String[0];

	@Override
	public String[] getImagePrefixes() {
		// Callers get an empty array of image prefixes, not null.
		return EMPTY_IMAGES;
	}

	@Override
	public String getInternalJavaPrefix() {
		return "http://" + WWW;
	}

	@Override
	public String getInternalSecureJavaPrefix() {
		return "https://" + WWW;
	}

	@Override
	public String getJavaPrefix() {
		return "http://" + WWW;
	}

	@Override
	public String getRssPrefix() {
		return "http://rss.netflix.com";
	}

	@Override
	public String getSecureJavaPrefix() {
		return "https://" + WWW;
	}
}
