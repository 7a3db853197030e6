package com.netflix.logging;

/**
 * Represents type of payload
 * 
 */
public enum PayloadType {
	/**
	 * Payload is of type HashMap
	 */
	HASHMAP,
	/**
	 * Payload is of type java.lang.String
	 */
	STRING;
}
