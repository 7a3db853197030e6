package com.netflix.platform.util;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * This class provides Base64 encoding and decoding methods and an option
 * for url-safe encoding.
 *
 * <p>Encoding: To encode a String to Base64
 * <pre>
 * <code>String b64encoded=Base64Util.encode(original);</code>
 * </pre></p>
 *
 * <p>Decoding: To decode a String from Base64
 * <code>String original= Base64Util.decode(b64encoded);</code></p>
 */
public class Base64Util {
    /** value to use for PADDING according to base64 spec: {@value} */
    private static final char PADCHAR = '=';

    /** value to use for PADDING in url-safe encoding: {@value} */
	private static final char PADCHARURLSAFE = '.';
	
    /** standard Base64 encoding table */
    private static final char[] encodeTab = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
            'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c',
            'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u',
            'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/'
    };

	/** url-safe Base64 encoding table */
	private static final char[] encodeTabUrlSafe = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
            'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c',
            'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u',
            'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '_'
    };


	/**
	 * Modified Base64 encoding table for DRM values; only used to extend the decode table.
	 */
    private static final char[] encodeDRM = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
			'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c',
			'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u',
			'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '!', '*'
	};
	

    /**
     * The sentinels let an OR of four table values classify a quartet. Non-negative means four
     * data values, exactly -1 means some invalid character, and any other negative means a pad.
     * Whitespace is positive but is skipped before the OR.
     */
    private static final int DECODE_TABLE_INVALID = -1;
    private static final int DECODE_TABLE_PAD = Integer.MIN_VALUE;
    private static final int DECODE_TABLE_WHITESPACE = 1 << 30;
    
    /**
     * Only chars below 128 have entries. A higher char throws ArrayIndexOutOfBoundsException,
     * which decodeToByteArray turns into null.
     */
    private static final int[] decodeTable = new int[128];
    static {
        // fill the table with DECODE_TABLE_INVALID
        Arrays.fill(decodeTable, DECODE_TABLE_INVALID);
        
        // space, tab, CR and LF are skipped while decoding
        decodeTable[32] = DECODE_TABLE_WHITESPACE;
        decodeTable[9] = DECODE_TABLE_WHITESPACE;
        decodeTable[13] = DECODE_TABLE_WHITESPACE;
        decodeTable[10] = DECODE_TABLE_WHITESPACE;

        
        decodeTable[PADCHAR] = DECODE_TABLE_PAD;
		// Both pad characters are accepted whichever alphabet the data uses.
		decodeTable[PADCHARURLSAFE] = DECODE_TABLE_PAD;

        // The three tables share the same 62 letters and digits at the same positions and differ
        // only in their last two entries, so decoding accepts any mix of them.
        initDecodeTable(encodeTab);
        initDecodeTable(encodeTabUrlSafe);
		initDecodeTable(encodeDRM);
    }

    /**
     * Throws if a character already maps to a different index. Thrown from the static block, this
     * stops the class from loading.
     */
    private static void initDecodeTable(char[] encodingTable) {
        for (int i = 0; i < encodingTable.length; i++) {
            char c = encodingTable[i];
            if (decodeTable[c] != DECODE_TABLE_INVALID && decodeTable[c] != i) {
                throw new IllegalArgumentException("Inconsistent encoding");
            }
            // Indexes run 0 to 63, so the cast leaves them unchanged.
            decodeTable[c] = (byte)i;
        }
    }


    private static final void trace(String msg) {
        System.out.println("Base64Encoder: " +msg);
    }
    
    //private constructor - no instances of this class
    private Base64Util() {
        // do nothing
    }

    /* Character encoding */

    /**
     * @param inStr - string to be encoded
     * @param encoding - character encoding to map inStr characters to bytes
     * @return base64 encoding of Java string data
     * @throws UnsupportedEncodingException if the encoding is not supported
     */
    public static String encode(String inStr, String encoding)
        throws UnsupportedEncodingException {
        return encode(inStr, encoding, false);
    }

    /**
     * @param inStr - string to be encoded
     * @param encoding - character encoding to map inStr characters to bytes
     * @param useUrlSafe - boolean representing if url safe encoding should be used
     *
     * @return base64 encoding of Java string data
     * @throws UnsupportedEncodingException if the encoding is not supported
     */
    public static String encode(String inStr, String encoding, boolean useUrlSafe)
        throws UnsupportedEncodingException {
        // A null inStr throws NullPointerException.
        return encode(inStr.getBytes(encoding), useUrlSafe);
    }

    /**
     *
     * @param inStr - string to be encoded. It is converted to bytes using UTF-8.
     * @return base64 encoding of Java string data
     */
    public static String encode(String inStr) {
        return encode(inStr, false);
    }

    /**
    *
    * @param inStr - string to be encoded. It is converted to bytes using UTF-8.
    * @param useUrlSafe - boolean representing if url safe encoding should be used
    *
    * @return base64 encoding of Java string data
    */
   public static String encode(String inStr, boolean useUrlSafe) {
       try {
           return encode(inStr, "UTF-8", useUrlSafe);
       } catch (UnsupportedEncodingException e) {
           return null;  //this should never really happen, UTF-8 is always supported
       }
   }

    /* no Character encoding */

    /**
     * @param byteArray - data to be encoded
     * @return base64 encoding without line breaks
     */
    public static String encode(byte[] byteArray) {
    	return encode(byteArray, 0, false);
    }

    /**
     * @param byteArray - data to be encoded.
     * @param useUrlSafe - a boolean dictating which encoding list to use
     * @return base64 encoding without line breaks
     */
    public static String encode(byte[] byteArray, boolean useUrlSafe) {
    	return encode(byteArray, 0, useUrlSafe);
    }

    /**
     * @param byteArray - data to be encoded
     * @param lineLength - maximum number of chars per line, 0 for no line breaks
     * @return resultant string
     */
	public static String encode(byte[] byteArray, int lineLength) {
		return encode(byteArray, lineLength, false);
	}

	/**
	 * @param byteArray - data to be encoded
	 * @param lineLength - maximum number of chars per line, 0 for no line breaks
	 * @param useUrlSafe - a boolean dictating which encoding list to use
	 * @return resultant string
	 */
	public static String encode(byte[] byteArray, int lineLength, boolean useUrlSafe) {
		
		// URL-safe output changes the last two table characters and pads with '.' instead of '='.
		// The decoder accepts either form without being told which.
		char[] tabToUse = encodeTab;		
        int origlength = byteArray.length;

		// default character
		char paddingChar = PADCHAR;
		if (useUrlSafe) {
			tabToUse = encodeTabUrlSafe;
			paddingChar = PADCHARURLSAFE;
		}

        // Example: 4 bytes round up to 6, giving 6 data characters plus 2 pad characters, 8 in
        // all. Empty input gives 0 and an empty result.
        int srclen = (origlength%3 == 0) ? origlength : origlength+(3-origlength%3);  //round up to a multiple of three
        byte[] src = new byte[srclen];

        // initial capacity: about 8/6 of the input length
        StringBuilder encodedSb = new StringBuilder(origlength * 8 / 6 + 1);

        // The rounding above keeps this from firing.
        if (src.length%3 != 0) {
            trace("encode: internal error: input length not rounded to 3");
        }
        // The zero bytes past origlength feed the last partial group, so it never reads past
        // byteArray.
        for (int i=0; i < origlength; i++) {
            src[i] = byteArray[i];
        }
        if (origlength < srclen) {
            for (int i=origlength; i < srclen; i++) {
                src[i]=0;
            }
        }

        //we have src.length bytes to encode and we iterate in 3 byte chunks
        int s;
        int lineLengthCounting = 0;
        for (s=0; s<src.length; s+=3) {
            // Bytes are signed, so each shifted value is masked to drop sign-extended bits before
            // indexing the 64-entry table.
            int index = (src[s] >>> 2) & 0x3f;  //6 bits
            encodedSb.append(tabToUse[index]);
            lineLengthCounting++;
            if (s >= origlength) break;  //only origlength bytes represent data not the padded length which may be 0 or 1 or 2 bytes above origlength
            index = ((src[s] & 0x3) << 4) | ((src[s+1] >>> 4) & 0xf);  //12 bits
            encodedSb.append(tabToUse[index]);
            lineLengthCounting++;
            // With 1 leftover byte the group stops after 2 characters, with 2 after 3; the pad
            // loop below supplies the rest.
            if (s+1 >= origlength) break;
            index = ((src[s+1] & 0xf) << 2) | ((src[s+2] >>> 6) & 0x3);  //18 bits
            encodedSb.append(tabToUse[index]);
            lineLengthCounting++;
            if (s+2 >= origlength) break;
            index = src[s+2] & 0x3f;
            encodedSb.append(tabToUse[index]);
            // The length check below runs only after full groups of four, so lineLength 10 breaks
            // lines after 12 characters.
            lineLengthCounting++;

			// if line is too long and it has a maximum length, split it. Note if there are padding
			// characters the max line length may not be exact.
			// lineLength of zero means not set - default.
			if (lineLength != 0 && lineLengthCounting >= lineLength) {
                // lines are separated by CRLF
				encodedSb.append("\r\n");
				lineLengthCounting = 0;
			}
		}

		// add padding characters to encoded string based on what we ended with above.
		for (int i=origlength; i < srclen; i++) {
			// Adds srclen - origlength pads, which is 0 to 2.
			encodedSb.append(paddingChar);
			lineLengthCounting++;
		}
		// A final CRLF is added only when the last line holds characters, so output ending exactly
		// on a break gets no extra one.
		if (lineLength != 0 && lineLengthCounting > 0) {
			encodedSb.append("\r\n");
		}
		return encodedSb.toString();
	}


    /* decoding */

    /**
     * Decode using UTF-8.
     *
     * @param encodedString String to decode
     * @return the decoded String
     */
    public static String decode(String encodedString) {
		try {
			byte[] ba = decodeToByteArray(encodedString);
            if( null == ba ) {
                return null;
            }
			return new String(ba, "UTF-8");
		} catch (UnsupportedEncodingException e) {
            return null; // this should never happen
		}
	}

    /**
     *
     * @param encodedString String to decode
     * @param charset character set of the decoded bytes
     * @return  the decoded String
     * @throws UnsupportedEncodingException if the charset is not supported
     */
	public static String decode(String encodedString, String charset) throws UnsupportedEncodingException {
        byte[] ba = decodeToByteArray(encodedString);
        if( null == ba ) {
            return null;
        }
		return new String(ba, charset);
	}
	
	/**
	 * Decode using UTF-8.
	 *
	 * @param encodedString String to decode
	 * @return the decoded String
	 */
	public static String decodeToByteArrayForDRM(String encodedString) {
		// Gives the same result as decode(String): null for rejected input, otherwise the bytes
		// read as UTF-8.
		try {
			byte[] ba = decodeToByteArray(encodedString);
            if( null == ba ) {
                return null;
            }
			return new String(ba, "UTF-8");
		} catch (UnsupportedEncodingException e) {
            return null; // this should never happen
		}
	}
	
	/**
	 * Decodes the string, swaps the bytes of each pair and reads the result as UTF-16.
	 */
	public static String decodeDRM(String encodedString) throws UnsupportedEncodingException {
        // Invalid base64 returns null, while an odd byte count throws.
        byte[] byteForm = decodeToByteArray(encodedString);
        if (null == byteForm ) {
            return null;
        }
		if (byteForm.length%2 != 0) {
			throw new UnsupportedEncodingException("Odd number of bytes in DRM encoded string.");
		}
		
		// Swap endianness of each two-byte unit
		for (int i = 0; i < byteForm.length; i=i+2) {
			byte temp = byteForm[i];
			byteForm[i] = byteForm[i+1];
			byteForm[i+1] = temp;
		}
		
		// Java's UTF-16 decoder reads big-endian when no byte-order mark leads, so after the swap
		// each pair's original second byte becomes the high byte.
		return new String(byteForm, "UTF-16");
    }

    /**
     *
     * @param s the encoded String
     * @return the number of trailing pad characters, ignoring whitespace, at most 2
     */
	private static int countTrailingPadCharacters(String s) throws IndexOutOfBoundsException {
        // A char of 128 or above throws here; decodeToByteArray catches it.
        int padding = 0;
		for (int i=s.length()-1; i >= 0; i--) {
            int value = decodeTable[s.charAt(i)];
            if (value == DECODE_TABLE_PAD) {
                padding++;
                // A quartet carries at most two pads.
                if (padding == 2) {
                    break;
                }
            } else if (value != DECODE_TABLE_WHITESPACE) {
                break;
            }
        }
        return padding;
	}

    /**
     * @param in A base64 String to decode
     * @return The bytes from the decoded String or null if not a valid String
     */
    public static byte[] decodeToByteArray(String in) {

        // A null input throws NullPointerException from in.length(); malformed input returns null.
        int outIndex = 0;
        byte[] out;
        try {
            int inIndex = 0;
            int inLength = in.length();
            // Inputs under 4 characters cannot hold a full padded quartet, so the scan is skipped.
            int padding = inLength >= 4 ? countTrailingPadCharacters(in) : 0;
            // Example: "QUJDRA==" has 8 characters and 2 pads, so (11/4)*3 - 2 = 4 bytes.
            // Whitespace inflates this estimate, and the result is trimmed at the end.
            out = new byte[(((inLength + 3)/4) * 3) - padding];
            while (true) {
                if (inIndex == inLength) {
                    break;
                }
                tripletParse:
                {
                    // Whitespace before a quartet skips one character and restarts the loop, while
                    // the loops below skip it inside a quartet. Running out mid-quartet throws and
                    // returns null, so 1 to 3 leftover characters are rejected.
                    int value1 = decodeTable[in.charAt(inIndex++)];
                    if (value1 == DECODE_TABLE_WHITESPACE) {
                        break tripletParse;
                    }
                    int value2;
                    do {
                        value2 = decodeTable[in.charAt(inIndex++)];
                    } while (value2 == DECODE_TABLE_WHITESPACE);
                    int value3;
                    do {
                        value3 = decodeTable[in.charAt(inIndex++)];
                    } while (value3 == DECODE_TABLE_WHITESPACE);
                    int value4;
                    do {
                        value4 = decodeTable[in.charAt(inIndex++)];
                    } while (value4 == DECODE_TABLE_WHITESPACE);
                    {
                        int valueOr = value1 | value2 | value3 | value4;
                        if (valueOr >= 0) {
                            // Example: "QUJD" maps to 16, 20, 9, 3, giving 65, 322 and 579. The
                            // byte casts keep the low 8 bits: 65, 66, 67.
                            int byte1 = (value1 << 2) | (value2 >> 4);
                            int byte2 = (value2 << 4) | (value3 >> 2);
                            int byte3 = (value3 << 6) | value4;
                            out[outIndex++] = (byte)byte1;
                            out[outIndex++] = (byte)byte2;
                            out[outIndex++] = (byte)byte3;
                            continue;
                        }
                        if (valueOr == DECODE_TABLE_INVALID) {
                            return null;
                        }
                    }
                    // A pad in the first two positions leaves too few bits for a byte.
                    if (value1 == DECODE_TABLE_PAD) {
                        return null;
                    }
                    if (value2 == DECODE_TABLE_PAD) {
                        return null;
                    }
                    // A pad in third place must be followed by another. A padded quartet ends
                    // decoding, so characters after it are never read.
                    if (value3 == DECODE_TABLE_PAD) {
                        if (value4 == DECODE_TABLE_PAD) {
                            // two pad characters: 1 data byte
                            out[outIndex++] = (byte)((value1 << 2) | (value2 >> 4));
                            break;
                        }
                        return null;
                    }
                    // valueOr was negative but not -1, and no earlier slot held a pad, so the
                    // fourth one must.
                    assert value4 == DECODE_TABLE_PAD;
                    // one pad character: 2 data bytes
                    out[outIndex++] = (byte)((value1 << 2) | (value2 >> 4));
                    out[outIndex++] = (byte)((value2 << 4) | (value3 >> 2));
                    break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }

        // Trims the slack left by whitespace. outIndex cannot exceed out.length here, so subArray
        // does not return null.
        return outIndex < out.length ? subArray(out, 0, outIndex) : out;
    }

    /**
     * Returns null when the range does not fit inside a.
     */
    private static byte[] subArray(byte[] a, int pos, int len) {
        if (pos < 0 || pos + len > a.length) {
            return null;    //not very clear but indicating we cant extract a new array of length len from a starting at pos
        }

        byte[] b = new byte[len];
        for (int i=0; i < len; i++) {
            b[i] = a[pos+i];
        }
        return b;
    }

    /**
     * Round-trips a short string, then checks a URL-safe encoding against a fixed expected value
     * ending in two '.' pads and decodes it back.
     */
    public static void main(String[] args) {
	    String plain = "0ACSA61R2PSDRQMPXM02";
        String encoded = encode(plain);
        System.out.println("encoded:"+encoded);
        String decoded = decode(encoded);
        System.out.println("decoded:"+decoded);
        
        // check url-safe encoding and decoding against a known value
        String plain2 = "{\"com.netflix.ec.uicommon.context.VisitorSession\":[{\"map\":[{\"entry\":[{\"string\":[\"v\",\"001\"]},{\"string\":[\"nbpdHost\",\"localcontrol.netflix.com\"]},{\"string\":[\"nrdappevent\",\"authentication\"]},{\"string\":[\"target\",\"https:\\/\\/tenfootui.netflix.com\\/htmltvui\\/release\\/debug\\/153\\/3_0_or_none\\/a\\/720p\\/special.html?env=test&urlProtocol=http&wwwHost=signupqa.netflix.com\"]},{\"string\":[\"nrdp\",3]},{\"string\":[\"dnspc\",true]},{\"string\":[\"vph\",720]},{\"string\":[\"desn\",\"NFPS3-001-NJE07CX0V5PJ78HQDF38L59AWH\"]},{\"string\":[\"device_lang\",\"en\"]},{\"string\":[\"vpw\",1280]}]}]}]}";
        String encoded2 = encode(plain2, true);
        String encoded2expected = "eyJjb20ubmV0ZmxpeC5lYy51aWNvbW1vbi5jb250ZXh0LlZpc2l0b3JTZXNzaW9uIjpbeyJtYXAiOlt7ImVudHJ5IjpbeyJzdHJpbmciOlsidiIsIjAwMSJdfSx7InN0cmluZyI6WyJuYnBkSG9zdCIsImxvY2FsY29udHJvbC5uZXRmbGl4LmNvbSJdfSx7InN0cmluZyI6WyJucmRhcHBldmVudCIsImF1dGhlbnRpY2F0aW9uIl19LHsic3RyaW5nIjpbInRhcmdldCIsImh0dHBzOlwvXC90ZW5mb290dWkubmV0ZmxpeC5jb21cL2h0bWx0dnVpXC9yZWxlYXNlXC9kZWJ1Z1wvMTUzXC8zXzBfb3Jfbm9uZVwvYVwvNzIwcFwvc3BlY2lhbC5odG1sP2Vudj10ZXN0JnVybFByb3RvY29sPWh0dHAmd3d3SG9zdD1zaWdudXBxYS5uZXRmbGl4LmNvbSJdfSx7InN0cmluZyI6WyJucmRwIiwzXX0seyJzdHJpbmciOlsiZG5zcGMiLHRydWVdfSx7InN0cmluZyI6WyJ2cGgiLDcyMF19LHsic3RyaW5nIjpbImRlc24iLCJORlBTMy0wMDEtTkpFMDdDWDBWNVBKNzhIUURGMzhMNTlBV0giXX0seyJzdHJpbmciOlsiZGV2aWNlX2xhbmciLCJlbiJdfSx7InN0cmluZyI6WyJ2cHciLDEyODBdfV19XX1dfQ..";
        String decoded2 = decode(encoded2expected);
        if (encoded2expected.equals(encoded2)) {
            System.out.println("Successfully verified encoding of dotted-encoded form");
        } else {
            System.out.println("BUG: Failed to verify dotted-encoded form");
            System.out.println("GOT: " + encoded2);
            System.out.println("EXPECTED: " + encoded2expected);
        }
        if (plain2.equals(decoded2)) {
            System.out.println("Longer dotted-encoded form decodes correctly");
        } else {
            System.out.println("BUG: Longer dotted-encoded form decodes INCORRECTLY");
            System.out.println("GOT: " + decoded2);
            System.out.println("EXPECTED: " + plain2);
        }
    }
}
