package com.netflix.akmsclient.awskey.util;

import com.google.common.base.Preconditions;
import com.google.inject.Singleton;
import com.netflix.lifecycle.LifecycleMode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Property utils to read properties from the file on the classpath.
 * The file is assumed to be at the root of the classpath.
 */
@Singleton
public class PropertyUtil {

	/**
	 * Created eagerly when the class loads. getInstance hands out this one instance.
	 */
	private static PropertyUtil s_instance = new PropertyUtil();

	private PropertyUtil() {
	}

	public static PropertyUtil getInstance()
	{
	    // Allowed only in NFLIBRARY lifecycle mode; any other mode throws IllegalStateException.
	    Preconditions.checkState(LifecycleMode.get()==LifecycleMode.NFLIBRARY, "Do not call getInstance() when in Dependency Injection mode");
	    return s_instance;
	}
	/**
	 * Read the property file /akmsclient.properties
	 */
	public Properties readProperties() {

		// The leading slash starts the lookup at the classpath root. Each call loads a fresh
		// Properties object.
		InputStream is = this.getClass().getResourceAsStream("/akmsclient.properties");
		Properties properties = new Properties();
		if (is == null) {
			throw new IllegalStateException("Unable to load property file: akmsclient.properties");
		}
		try {
			properties.load(is);
		} catch (Throwable t) {
			throw new IllegalStateException("Unable to load prperty file: akmsclient.properties", t);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// ignore close failure
			}
		}
		return properties;
	}

}
