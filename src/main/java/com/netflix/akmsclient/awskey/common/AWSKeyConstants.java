/*
 * Declares constant property names, a properties file name and a fixed URL string as shared
 * constants, with no behavior.
 */
package com.netflix.akmsclient.awskey.common;

public interface AWSKeyConstants {

	public static final String AWS_ACCESS_KEY_PROP_NAME = "AWS.AccessId";

	public static final String AWS_SECRET_KEY_PROP_NAME = "AWS.SecretKey";

	public static final String PROPERTY_FILE_NAME_PROPERTY = "akmsclient.properties";

	public static final String ENCRYPION_KEY_PROPERTY = "netflix.akmsclient.encryption.key";

	public static final String USER_DATA_URL = "http://169.254.169.254/1.0/user-data";
}
