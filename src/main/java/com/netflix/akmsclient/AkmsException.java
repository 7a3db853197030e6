/*
 * Checked exception for AKMS client failures, optionally wrapping a cause.
 */
package com.netflix.akmsclient;

public class AkmsException extends Exception {

	public AkmsException(String e) {
		super(e);
	}
	
	public AkmsException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
