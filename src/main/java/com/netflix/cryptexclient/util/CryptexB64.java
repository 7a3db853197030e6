/*
 * Gives the package a Base64 entry point that is not marked deprecated, and passes every call
 * unchanged to the deprecated Base64Util in the same package, which forwards in turn to the
 * platform implementation. Its behaviour therefore matches Base64Util exactly: the
 * String-returning decode methods throw NullPointerException instead of returning null, while
 * decodeToByteArray may return null.
 */
package com.netflix.cryptexclient.util;

import java.io.UnsupportedEncodingException;

public class CryptexB64 {

	public static String encode(String inStr, String encoding) throws UnsupportedEncodingException {
		return Base64Util.encode(inStr, encoding);
	}

	public static String encode(String inStr, String encoding, boolean urlSafe) throws UnsupportedEncodingException {
		return Base64Util.encode(inStr, encoding, urlSafe);
	}

	public static String encode(String inStr) {
		return Base64Util.encode(inStr);
	}

	public static String encode(String inStr, boolean urlSafe) {
		return Base64Util.encode(inStr, urlSafe);
	}

	public static String encode(byte[] byteArray) {
		return Base64Util.encode(byteArray);
	}

	public static String encode(byte[] byteArray, boolean urlSafe) {
		return Base64Util.encode(byteArray, urlSafe);
	}

	public static String encode(byte[] byteArray, int maxLineLength) {
		return Base64Util.encode(byteArray, maxLineLength);
	}

	public static String encode(byte[] byteArray, int maxLineLength, boolean urlSafe) {
		return Base64Util.encode(byteArray, maxLineLength, urlSafe);
	}

	/**
	 * KeyCrypto relies on this possibly returning null and checks the array before using it.
	 */
	public static byte[] decodeToByteArray(String in) {
		return Base64Util.decodeToByteArray(in);
	}

	/**
	 * A null decode result surfaces here as the NullPointerException thrown by Base64Util, never
	 * as a null return.
	 */
	public static String decode(String encodedString) {
		return Base64Util.decode(encodedString);
	}

	public static String decode(String encodedString, String charset) throws UnsupportedEncodingException {
		return Base64Util.decode(encodedString, charset);
	}

	public static String decodeToByteArrayForDRM(String encodedString) {
		return Base64Util.decodeToByteArrayForDRM(encodedString);
	}

	public static String decodeDRM(String encodedString) throws UnsupportedEncodingException {
		return Base64Util.decodeDRM(encodedString);
	}

}
