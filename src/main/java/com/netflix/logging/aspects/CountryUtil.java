/*
 * Maps two-letter country codes to integer ids and back, with fixed ids for US and CA and a static
 * table for the rest. A static initializer parses that table into two maps before any lookup runs.
 * decodeCountryId checks the US and CA constants first, then the code-to-id map, and falls back to
 * 0. decodeCountryCode treats 0 as ANY and otherwise reads the id-to-code map.
 */
package com.netflix.logging.aspects;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CountryUtil {
	private static final String COUNTRY_CODE_US = "US";
	private static final String COUNTRY_CODE_CA = "CA";

	
	/**
	 * Filled once from countryStrings by the static initializer and only read afterwards.
	 */
	private static Map < String , Integer > countryIntMap = new HashMap < String , Integer >();
	
	/**
	 * Inverse of countryIntMap; if two entries shared an id, the last one parsed would win.
	 */
	private static Map < Integer , String > intCountryMap = new HashMap < Integer , String >();
	
	/**
	 * We need to maintain the following mapping US -> 1 CA -> 3. For others keep them static
	 */
	private final static String [] countryStrings = {
		"AD:4","AE:5","AF:6","AG:7","AI:8","AL:9","AM:10","AN:11","AO:12","AQ:13",
		"AR:14","AS:15","AT:16","AU:17","AW:18","AX:19","AZ:20","BA:21","BB:22","BD:23",
		"BE:24","BF:25","BG:26","BH:27","BI:28","BJ:29","BM:30","BN:31","BO:32","BR:33",
		"BS:34","BT:35","BV:36","BW:37","BY:38","BZ:39","CC:40","CD:41","CF:42","CG:43",
		"CH:44","CI:45","CK:46","CL:47","CM:48","CN:49","CO:50","CR:51","CS:52","CU:53",
		"CV:54","CX:55","CY:56","CZ:57","DE:58","DJ:59","DK:60","DM:61","DO:62","DZ:63",
		"EC:64","EE:65","EG:66","EH:67","ER:68","ES:69","ET:70","FI:71","FJ:72","FK:73",
		"FM:74","FO:75","FR:76","GA:77","GB:2"  ,"GD:79","GE:80","GF:81","GG:82","GH:83",
		"GI:84","GL:85","GM:86","GN:87","GP:88","GQ:89","GR:90","GS:91","GT:92","GU:93",
		"GW:94","GY:95","HK:96","HM:97","HN:98","HR:99","HT:100","HU:101","ID:102","IE:103",
		"IL:104","IM:105","IN:106","IO:107","IQ:108","IR:109","IS:110","IT:111","JE:112","JM:113",		
		"JO:114","JP:115","KE:116","KG:117","KH:118","KI:119","KM:120","KN:121","KP:122","KR:123",
		"KW:124","KY:125","KZ:126","LA:127","LB:128","LC:129","LI:130","LK:131","LR:132","LS:133",	
		"LT:134","LU:135","LV:136","LY:137","MA:138","MC:139","MD:140","ME:141","MG:142","MH:143",
		"MK:144","ML:145","MM:146","MN:147","MO:148","MP:149","MQ:150","MR:151","MS:152","MT:153",
		"MU:154","MV:155","MW:156","MX:157","MY:158","MZ:159","NA:160","NC:161","NE:162","NF:163",
		"NG:164","NI:165","NL:166","NO:167","NP:168","NR:169","NU:170","NZ:171","OM:172","PA:173",
		"PE:174","PF:175","PG:176","PH:177","PK:178","PL:179","PM:180","PN:181","PR:182","PS:183",
		"PT:184","PW:185","PY:186","QA:187","RE:188","RO:189","RS:190","RU:191","RW:192","SA:193",
		"SB:194","SC:195","SD:196","SE:197","SG:198","SH:199","SI:200","SJ:201","SK:202","SL:203",
		"SM:204","SN:205","SO:206","SR:207","ST:208","SV:209","SY:210","SZ:211","TC:212","TD:213",
		"TF:214","TG:215","TH:216","TJ:217","TK:218","TL:219","TM:220","TN:221","TO:222","TR:223",
		"TT:224","TV:225","TW:226","TZ:227","UA:228","UG:229","UM:230","UY:231","UZ:232","VA:233",
		"VC:234","VE:235","VG:236","VI:237","VN:238","VU:239","WF:240","WS:241","YE:242","YT:243",
		"ZA:244","ZM:245","ZW:246"};
	
	static {
		// Runs at class load, so both maps are filled before any public method reads them.
		cacheCountriesWithNumericCodes();
	}
	
	/**
	 * Never returns null: an unknown or null code yields 0, e.g. "ZZ" gives 0.
	 */
	public static Integer decodeCountryId( String isoCountryCode ) {
		Integer countryId = null;
		if ( COUNTRY_CODE_US.equals( isoCountryCode) ) {
			countryId = 1;
		} else if( COUNTRY_CODE_CA.equals(isoCountryCode)) {			
			countryId = 3;
		} else {
			countryId = countryIntMap.get(isoCountryCode);
		}
		// For example, "DE" gets 58 from the map, while "ZZ" gets null here and so becomes 0.
		if ( countryId == null ) {
			countryId = 0;
		}
		return countryId;
	}
	
	/**
	 * Reverses decodeCountryId for 0, 1 and 3; any other id missing from the table returns null
	 * rather than ANY.
	 */
	public static String decodeCountryCode( int countryId) {
		if ( countryId == 0 ) {
			return "ANY";
		} else if ( countryId == 1 ) {
			return COUNTRY_CODE_US;
		} else if ( countryId == 3) {
			return COUNTRY_CODE_CA;
		} 
		return intCountryMap.get(countryId);
	}			
	
	/**
	 * Numbering starts at 4 and skips US and CA, which decodeCountryId already maps to 1 and 3;
	 * each remaining ISO code takes the next number in list order.
	 */
	public static void main(String [] args) {
		String [] countries = Locale.getISOCountries();
		int i = 4;
		for (String country: countries ){			
			if ( !"US".equals(country) && !COUNTRY_CODE_CA.equals(country) ) {
				System.out.println( "\"" + country + ":" + (i++) + "\"" + ",");
			}
		}
	}	
	private static void cacheCountriesWithNumericCodes() {
		for( String country : countryStrings){			
			// Splitting on commas lets one entry hold several pairs; each current entry holds just
			// one.
			String [] countryStringArray = country.split(",");
			for ( String countryString : countryStringArray ) {
				String [] countryIntArray = countryString.split(":");
				// Each pair is code:id, e.g. "FR:76" maps FR to 76 and 76 back to FR; an entry
				// without a colon would throw at index 1.
				countryIntMap.put( countryIntArray[0] , Integer.valueOf(countryIntArray[1]));
				intCountryMap.put(Integer.valueOf(countryIntArray[1]) , countryIntArray[0]);
			}			
		}		
	}
	
}
