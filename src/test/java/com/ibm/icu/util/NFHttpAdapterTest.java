/*
 * Checks that Accept-Language headers become NFLocale IDs ordered by quality, and that bad or
 * empty headers give none.
 */
package com.ibm.icu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.netflix.i18n.NFLocale;

public class NFHttpAdapterTest {

    private static List<String> ids(String header) {
        List<String> ids = new ArrayList<String>();
        for (NFLocale l : NFHttpAdapter.convertHttpAcceptLanguages(header)) {
            ids.add(l.getId());
        }
        return ids;
    }

    @Test
    public void acceptLanguageBecomesLocalesByQuality() {
        // An entry without q counts as 1.0, so en-US comes first, then fr-CA (0.9) before en
        // (0.8). "x-fn" and the empty entry after the last comma are dropped, and "es-es" comes
        // back as "es-ES".
        assertEquals(java.util.Arrays.asList("en-US", "fr-CA", "en"), ids("en-US,en;q=0.8,x-fn,fr-CA;q=0.9,"));
        assertEquals(java.util.Arrays.asList("es-ES", "es-MX", "es", "en"), ids("es-es,es-mx,es;q=0.8,en;q=0.3"));
    }

    @Test
    public void emptyOrUnparsableHeadersGiveNoLocales() {
        assertTrue(ids(null).isEmpty());
        assertTrue(ids("").isEmpty());
        assertTrue(ids("x-fn,chrome://global").isEmpty());
        // A q value that is not a number drops the whole entry.
        assertTrue(ids("en;q=abc").isEmpty());
    }
}
