package com.netflix.akmsclient;

import com.netflix.akmsclient.awskey.common.AWSKey;

import java.util.List;

/**
 * Base interface for AKMS client.
 * {@link AkmsClient} provides basic functionality for AWS keys validation and bootstrapping.
 * Once the key is refreshed, it will notify all the registered
 * {@link com.netflix.akmsclient.AkmsClient.AkmsKeyCallback} s.
 * 
 * Instances of this interface are single account oriented, this is, it can only access the AWS key 
 * for one account.
 */
public interface AkmsClient {
	/**
	 * A normal return means the key passed; a rejected key is reported only by throwing
	 * AkmsException.
	 */
	public static interface AkmsKeyValidator {
		/**
		 * validate the key, if validation failed, exception thrown
		 */
		void validate(AWSKey key) throws AkmsException;
	}

	/**
	 * The refreshed key is passed in, so implementations need not call getAwsKey() to see it.
	 */
	public interface AkmsKeyCallback {
		/**
		 * need to be implemented by customers of the AKMS client.
		 * This will be automatically called when the AKMS key has been refreshed
		 */
		void onChange(AWSKey key);
	}
	
	/**
	 * get the current AWS key.
	 */
	public AWSKey getAwsKey();

	public void registerCallback(AkmsKeyCallback cb);

	/**
	 * Unlike registerCallback, this may throw AkmsException, so callers must handle a failed
	 * registration.
	 */
	public void registerValidator(AkmsKeyValidator val) throws AkmsException;
	
	/**
	 * This method will return the account name which this client retrieve AWS keys from.
	 */
	public String getAccountName();
	
	/** initialize the client */ 
	public void init() throws AkmsException;

	/** remove all the validators from the client */
	public List<AkmsKeyValidator> clearValidators();
	/** remove all the callbacks from the client */
	public List<AkmsKeyCallback> clearCallbacks();

}
