/*
 * Forwards each Base64 encode and decode call unchanged to the platform Base64Util method with the
 * same name and arguments, and adds only a null check on the String-returning decode methods.
 * There a null result becomes a NullPointerException whose message includes the input, so callers
 * get an exception instead of a null. decodeToByteArray has no such check and returns whatever the
 * platform call returns.
 */
package com.netflix.cryptexclient.util;

import java.io.UnsupportedEncodingException;

@Deprecated
public class Base64Util {

	/**
	 * Private so that the class is used only through its static methods.
	 */
	private Base64Util() {
	}

	@Deprecated
	public static String encode(String inStr, String encoding) throws UnsupportedEncodingException {
		return com.netflix.platform.util.Base64Util.encode(inStr, encoding);
	}

	@Deprecated
	public static String encode(String inStr, String encoding, boolean urlSafe) throws UnsupportedEncodingException {
		return com.netflix.platform.util.Base64Util.encode(inStr, encoding, urlSafe);
	}

	@Deprecated
	public static String encode(String inStr) {
		return com.netflix.platform.util.Base64Util.encode(inStr);
	}

	@Deprecated
	public static String encode(String inStr, boolean urlSafe) {
		return com.netflix.platform.util.Base64Util.encode(inStr, urlSafe);
	}

	@Deprecated
	public static String encode(byte[] byteArray) {
		return com.netflix.platform.util.Base64Util.encode(byteArray);
	}

	@Deprecated
	public static String encode(byte[] byteArray, boolean urlSafe) {
		return com.netflix.platform.util.Base64Util.encode(byteArray, urlSafe);
	}

	@Deprecated
	public static String encode(byte[] byteArray, int maxLineLength) {
		return com.netflix.platform.util.Base64Util.encode(byteArray, maxLineLength);
	}

	@Deprecated
	public static String encode(byte[] byteArray, int maxLineLength, boolean urlSafe) {
		return com.netflix.platform.util.Base64Util.encode(byteArray, maxLineLength, urlSafe);
	}

	/**
	 * Unlike the decode methods below, this passes a null from the platform call straight through,
	 * so callers must test the array themselves.
	 */
	@Deprecated
	public static byte[] decodeToByteArray(String in) {
		return com.netflix.platform.util.Base64Util.decodeToByteArray(in);
	}

	@Deprecated
	public static String decode(String encodedString) {
		String result = com.netflix.platform.util.Base64Util.decode(encodedString);
		// Fails fast with the offending input in the message, and the same check repeats in the
		// three decode methods that follow.
		if(result == null) {
			throw new NullPointerException("Null result decoding String: " + encodedString);
		}
		return result;
	}

	@Deprecated
	public static String decode(String encodedString, String charset) throws UnsupportedEncodingException {
		String result = com.netflix.platform.util.Base64Util.decode(encodedString, charset);
		if(result == null) {
			throw new NullPointerException("Null result decoding String: " + encodedString);
		}
		return result;
	}

	@Deprecated
	public static String decodeToByteArrayForDRM(String encodedString) {
		String result = com.netflix.platform.util.Base64Util.decodeToByteArrayForDRM(encodedString);
		if(result == null) {
			throw new NullPointerException("Null result decoding String: " + encodedString);
		}
		return result;
	}

	@Deprecated
	public static String decodeDRM(String encodedString) throws UnsupportedEncodingException {
		String result = com.netflix.platform.util.Base64Util.decodeDRM(encodedString);
		if(result == null) {
			throw new NullPointerException("Null result decoding String: " + encodedString);
		}
		return result;
	}

}
