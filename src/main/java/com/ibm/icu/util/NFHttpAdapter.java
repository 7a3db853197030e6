package com.ibm.icu.util;

import com.netflix.i18n.NFLocale;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  Adapter which converts the HTTP standard, "Accept-Language"  into a List<NFLocale>
 * 
 * Sample header values:
 * 
 MSIE 7.0: 
Accept-Language: x-fn,zh-chs

MSIE 8.0: 
Accept-Language: fr-NL;q=0.9,nl-NL;q=0.7,it;q=0.5,rm;q=0.3,fr-BE;q=0.1,NL;q=0.9,fr;q=0.7,af;q=0.5,en-US;q=0.3,en;q=0.1

 Chrome : 
 en-US,en;q=0.8,cs-CZ;q=0.6,cs;q=0.4,ko-KR;q=0.2,ko;q=0.2
 
 FireFox 3:
 ar-iq,ko-kr;q=1.0,ja-jp;q=0.5,ja-jp;q=0.8
 
 FireFox 3.6:
 es-es,es-mx,es;q=0.8,es;q=0.5,en-us,en;q=0.3

 * Entries starting with "x-" or "chrome" are dropped before parsing. The remaining values are parsed
 * with ULocale and converted into NFLocale objects.
 */
public class NFHttpAdapter 
{
	private static final ILog LOG = LogManager.getLogger(NFHttpAdapter.class);
	
	private static final String COMMA = ",";
	/**
	 * Convert the raw user http "Accept-Language" string into a List<NFLocale> of available localizations
	 * 
	 * If we have no value or cannot convert we will return an empty list
	 * 
	 * @param acceptLanguages
	 * @return locales in order of the list specified in the incoming http accept-language header
	 */
	public static List<NFLocale> convertHttpAcceptLanguages(String acceptLanguages)
	{
		
		// Null or empty input returns the immutable empty list, so callers must not add to the
		// result.
		if(acceptLanguages == null || "".equals(acceptLanguages)) {
			return Collections.emptyList();
		}
		
		// The parameter is reassigned by sanitizing, so the raw header is kept here for the error
		// log.
		final String originalAcceptLanguages = acceptLanguages;
		
		try {
			
			acceptLanguages = sanitizeAcceptLanguages(acceptLanguages);
			
			final ULocale[] ulocales = ULocale.parseAcceptLanguage(acceptLanguages, true);
			if(!(ulocales == null || ulocales.length <= 0)) {
				
				final List<NFLocale> ll = new ArrayList<NFLocale>(ulocales.length);
				for (int ix=0; ix < ulocales.length; ++ix) {
					
					ll.add(NFLocale.fromRFC3066String(ulocales[ix].toString()));
				}
				
				return ll;
			}
				
		} catch (Throwable e) {
			
			// Any Throwable from sanitizing, parsing or converting is logged with both header
			// forms, and the caller gets an empty list instead of an exception.
			LOG.error( "Exception parsing HTTP accept-languages (sanitized=" + acceptLanguages + ")(original=" + originalAcceptLanguages + ")" , e);
		}
		
		return Collections.emptyList();
	}
	
	private static String sanitizeAcceptLanguages(String acceptLanguages) 
	{
		
		acceptLanguages = acceptLanguages.trim();
		
		// Only one trailing comma is removed.
		if (acceptLanguages.endsWith(COMMA)) {
			acceptLanguages = acceptLanguages.substring(0, acceptLanguages.length()-1);
		}
		
		final String[] values = acceptLanguages.split(COMMA);
		
		final StringBuilder sb = new StringBuilder();
		
		for (int i=0; i< values.length; ++i) {
			
			// The prefix match is case-sensitive and runs on the entry as split, without trimming.
			// In "en, x-fn" the entry " x-fn" starts with a space, so it is kept.
			if (values[i].startsWith("x-") || values[i].startsWith("chrome")) {
				continue;
			}
			
			// Commas go only between kept entries. If every entry is dropped, the result is an
			// empty string.
			if (sb.length() != 0) {
				sb.append(COMMA);
			}
			
			sb.append(values[i]);
		}
		
		return sb.toString();
	}
}
