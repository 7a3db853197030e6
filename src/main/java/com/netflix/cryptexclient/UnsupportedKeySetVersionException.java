/*
 * Subtype of UnsupportedKeySetException, so handlers for that type or for GeneralCryptexException
 * also catch it; its constructors only forward message and cause.
 */
package com.netflix.cryptexclient;

public class UnsupportedKeySetVersionException extends UnsupportedKeySetException {

	private static final long serialVersionUID = -1556944902888335269L;

	public UnsupportedKeySetVersionException() {
		super();
	}

	public UnsupportedKeySetVersionException(String message) {
		super( message );
	}

	public UnsupportedKeySetVersionException(Throwable cause) {
		super( cause );
	}

	public UnsupportedKeySetVersionException(String message, Throwable cause) {
		super( message, cause );
	}

}
