package com.netflix.apputils;

public class UUIDUtils {

	private static final int UUID_LENGTH = 36;
	private static final int INDEX_DASH_1 = 8;
	private static final int INDEX_DASH_2 = 13;
	private static final int INDEX_DASH_3 = 18;
	private static final int INDEX_DASH_4 = 23;

	/**
	 * Note: This is testing the general condition.  It could return true for a value that isn't exactly a UUID
	 * But it will for sure return false if it isn't one (unless something else is acutally making non-UUIDs with that
	 * same format
	 * @param uuid String to check.
	 * @return true if uuid appears to be a valid UUID
	 */
	public static boolean isValid(String uuid) {
		// A null uuid throws NullPointerException rather than returning false.
		if (uuid.length() != UUID_LENGTH){
			return false;
		}
		if (uuid.charAt(INDEX_DASH_1) != '-'){
			return false;
		}
		if (uuid.charAt(INDEX_DASH_2) != '-'){
			return false;
		}
		if (uuid.charAt(INDEX_DASH_3) != '-'){
			return false;
		}
		if (uuid.charAt(INDEX_DASH_4) != '-'){
			return false;
		}

		try {
			
			// Bounds are inclusive (0 to 7 is eight characters), giving groups of 8-4-4-4-12 hex
			// digits in either case.
			assertHexDigits(uuid, 0, 7);
			assertHexDigits(uuid, 9, 12);
			assertHexDigits(uuid, 14, 17);
			assertHexDigits(uuid, 19, 22);
			assertHexDigits(uuid, 24, 35);
			
		} catch (Throwable t){

			return false;
		}
		
		return true;
	}

	private static void assertHexDigits(CharSequence s, int loidx, int hiidx){

		for (int i=loidx; i < hiidx+1; i++){

			if (!isHexDigit(s.charAt(i))){
				throw new RuntimeException("Character("+i+") = '"+ s.charAt(i)+"' of '"+s+"' is not a valid UUID character.");
			}
		}
	}

	private static boolean isHexDigit(char c) {

		return ((c >='0') && (c <= '9')) ||  
		((c >='a') && (c <= 'f')) ||
		((c >='A') && (c <= 'F'));

	}
}
