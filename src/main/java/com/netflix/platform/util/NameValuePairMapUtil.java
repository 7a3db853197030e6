package com.netflix.platform.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for parsing a string of name-value pairs into a Map. A correct format looks like
 * this <br>
 * name1=value1&amp;name2=value2...&amp;nameN=valueN
 */
public class NameValuePairMapUtil {

  /**
   * A key runs to the next '=' and its value to the next '&', so a value may contain '=' but not
   * '&'. A repeated key keeps its last value, and "a=&b=c" maps a to an empty string.
   */
  public static Map<String, String> simpleNameValueParse(final String nameValuePairs) {
    // Strings of two or fewer characters are rejected, so "a=" fails while "a=b" parses.
    if (nameValuePairs == null || nameValuePairs.length() <= 2) {
      throw new IllegalArgumentException("name/value pairs string is invalid: " + nameValuePairs);
    }

    Map<String, String> map = new HashMap<String, String>();
    int startIndex = 0;
    boolean parsingKey = true;
    try {
      String key = null;
      while (true) {
        if (parsingKey) {//parsing a key
          int equalsIndex = nameValuePairs.indexOf('=', startIndex);
          // A trailing '&' also ends here, since no '=' follows it.
          if (equalsIndex == -1) {
            throw new IllegalArgumentException("bad name/value pair string: missing '=': " + nameValuePairs);
          }
          key = nameValuePairs.substring(startIndex, equalsIndex);
          parsingKey = false;
          startIndex = equalsIndex + 1;
          continue;
        }
        int ampersandIndex = nameValuePairs.indexOf('&', startIndex);
        if (ampersandIndex == -1) {//no end ampersand so just take the remaining string from startIndex
          map.put(key, nameValuePairs.substring(startIndex));
            break;
        }
        String val = nameValuePairs.substring(startIndex, ampersandIndex);
        map.put(key, val);
        parsingKey = true;
        startIndex = ampersandIndex + 1;
      }
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Exception e) {
      throw new RuntimeException("bad name/value pair string: " + nameValuePairs, e);
    }

    return map;

  }
}
