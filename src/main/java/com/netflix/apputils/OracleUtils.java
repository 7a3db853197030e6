package com.netflix.apputils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides Oracle like functions for used for migrating Oracle code/tests to
 * JAVA that would like similar results.
 */
public class OracleUtils {
	
	/**
	 * Mimics the Oracle substr function with a start position and length. The start position is 1-index.
	 * 
	 * @param s The string to substring.
	 * @param startPosition The integer representing a 1-indexed position to start substring.
	 * @param length The length of the substring.
	 * 
	 * @return the desired substring
	 */
	public static String substr(String s, int startPosition, int length) {
		
		// Checked before the null test, so a negative length gives null even for a non-null
		// string.
		if(length < 0){
			return null;
		}
		
		if(s == null){
			return s;
		}
		
		int start =  javaStartIndex(s,startPosition);

		
		// Returns the shorter remainder when fewer than length characters remain after
		// start, e.g. substr("abc", 2, 5) gives "bc".
		String rest = s.substring(start);
		return rest.substring(0, Math.min(length, rest.length()));
	}

	/**
	 * Mimics the Oracle substr function with only a start position. The start position is 1-index.
	 * 
	 * @param s The string to substring.
	 * @param startPosition The integer representing a 1-indexed position to start substring.
	 * 
	 * @return the desired substring
	 */
	public static String substr(String s, int startPosition){
		
		if(s == null){
			return s;
		}
		
		int start =  javaStartIndex(s, startPosition);

		return s.substring(start);
	}
	
	/**
	 * Calculates the start index of the substring.
	 * 
	 * @param s			The original string.
	 * @param startPosition		The 1 indexed number representing the start of the substring.
	 * 
	 * @return the 0 indexed start number used when calculating the substring.
	 */
	private static int javaStartIndex(String s, int startPosition){
		
		// Maps a 1-based position to 0-based: 1 and 0 both give 0 and 3 gives 2. A negative counts
		// from the end, e.g. -2 on "abcde" gives 3 ("de"). Out-of-range results make the caller's
		// substring throw.
		int r = startPosition;
		
		if(startPosition < 0){
			r = s.length() + startPosition;
		}else if(r == 0){
			r = 0;
		}else{
			r--;
		}
		
		return r;
	}
	
	/**
	 * Replaces all occurrence of stringToReplace with replacementString
	 * 
	 * @param s The string to replace strings in
	 * @param stringToReplace The string to replace
	 * @param replacementString the string to replace with
	 * 
	 * @return the string with replaced occurrences of stringToReplace
	 */
	public static String replace(String s, String stringToReplace, String replacementString) {
		
		if (s == null) {
			return s;
		}
		
		if (stringToReplace == null) {
			return s;
		}
		
		// A null replacement deletes the matches.
		if (replacementString == null) {
			replacementString = "";
		}
		
		// Quoting makes stringToReplace literal, so '.' or '*' match themselves. The replacement
		// is quoted too, so '$' and '\' in it are literal. An empty
		// stringToReplace matches at every position: "ab" with "-" gives "-a-b-".
		stringToReplace = Pattern.quote(stringToReplace);
		
		return s.replaceAll(stringToReplace, Matcher.quoteReplacement(replacementString));
	}
	
	/**
	 * Mimics the Oracle replace function with just two parameters. 
	 * So {@link #replace(String, String, String)} with the third parameter the empty string.
	 * 
	 * @param s The String to replace in.
	 * @param stringToReplace The string to replace
	 * 
	 * @return the string with replaced occurrences of stringToReplace
	 */
	public static String replace(String s, String stringToReplace){
		
		return replace(s, stringToReplace, null);
	}
	
	/**
	 * This method is a very basic equivalent to Oracle's <code>translate(string,from,to)</code> function.
	 * All occurrences of a character in <code>charsToReplace</code> are replaced with 
	 * the one at the same index in <code>replacementChars</code>; other characters are left unchanged.

	 * @param s The input string
	 * @param charsToReplace
	 * @param replacementChars
	 * @return new String created from replaced <code>s</code>
	 * 
	 * @throws IllegalArgumentException if the number of charsToReplace does not match the number or replacement chars
	 */
	public static String translate(CharSequence s, CharSequence charsToReplace, CharSequence replacementChars) {
		
		// Lengths must match one-to-one; a null sequence throws NullPointerException.
		if (charsToReplace.length() != replacementChars.length()) {
			throw new IllegalArgumentException("Replacement characters \""+replacementChars+"\" do not match " +
					"characters to replace \""+charsToReplace+"\"");
		}
		
		// 12 is only the starting capacity; the builder grows as needed.
		StringBuilder result = new StringBuilder(12);

		for (int i=0; i < s.length(); i++) {

			// Characters not in charsToReplace are kept; translate("a-b", "ab", "xy") gives "x-y".
			result.append(findReplacementChar(s.charAt(i), charsToReplace, replacementChars));
		}
		
		return result.toString();
	}
	
	/** 
	 * Find the index of 'c' in the <code>charsToReplace</code> String and 
	 * return the character at the same index in <code>replacementChars</code> String,
	 * or c itself if it is not in <code>charsToReplace</code>.
	 */
	private static char findReplacementChar(char c, CharSequence charsToReplace, CharSequence replacementChars) {
		
		int 	index = 0;
		boolean foundCharacterToReplace = false;

		// With duplicates the first match wins: "aa" to "xy" maps 'a' to 'x'.
		while (!foundCharacterToReplace && (index < charsToReplace.length())) {
			if (charsToReplace.charAt(index) == c){
				foundCharacterToReplace = true;
			} else {
			 	index++;
			}
		}
		
		if (!foundCharacterToReplace) {
			return c;
		}
		
		return replacementChars.charAt(index);
	}
}
