/*
 * Stand-in for the outside i18n NFLocale: a language with an optional country, read from an
 * RFC 3066 tag ("en-US", or ICU's "en_US") and written as "en-US".
 */
package com.netflix.i18n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public final class NFLocale {

    private final String language;
    private final String country;

    private NFLocale(String language, String country) {
        this.language = language;
        this.country = country;
    }

    public static NFLocale fromRFC3066String(String tag) {
        if (tag == null || tag.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty locale tag");
        }
        String[] parts = tag.trim().split("[-_]");
        String country = parts.length > 1 && !parts[1].isEmpty() ? parts[1].toUpperCase(Locale.ENGLISH) : null;
        return new NFLocale(parts[0].toLowerCase(Locale.ENGLISH), country);
    }

    /** "en-US", or "en" without a country. */
    public String getId() {
        return country == null ? language : language + "-" + country;
    }

    /**
     * The acceptable locales, in order and without repeats, that the supported locales allow: an
     * exact match, or the supported locale of the same language where one side names no country.
     * A null supported list allows every locale. The stand-in keeps no per-country or per-type
     * locale tables, so countryId and type don't narrow the list.
     */
    public static List<NFLocale> getMatchingLocaleList(List<NFLocale> acceptable, Collection<NFLocale> supported,
                                                       String countryId, int type) {
        List<NFLocale> result = new ArrayList<NFLocale>();
        if (acceptable == null) {
            return result;
        }
        for (NFLocale locale : acceptable) {
            NFLocale match = supported == null ? locale : findSupported(locale, supported);
            if (match != null && !result.contains(match)) {
                result.add(match);
            }
        }
        return result;
    }

    private static NFLocale findSupported(NFLocale locale, Collection<NFLocale> supported) {
        if (supported.contains(locale)) {
            return locale;
        }
        for (NFLocale s : supported) {
            if (s.language.equals(locale.language) && (s.country == null || locale.country == null)) {
                return s;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NFLocale && getId().equals(((NFLocale) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }
}
