package com.ibm.icu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.netflix.i18n.NFLocale;

public class NFHttpAdapterTest {

    private static List<String> ids(List<NFLocale> locales) {
        List<String> ids = new ArrayList<String>();
        for (NFLocale l : locales) {
            ids.add(l.getId());
        }
        return ids;
    }

    @Test
    public void acceptLanguageBecomesLocalesByPreferenceWithoutPrivateEntries() {
        List<NFLocale> locales = NFHttpAdapter.convertHttpAcceptLanguages("fr-NL;q=0.9,x-fn,nl-NL;q=0.7,en-US,en;q=0.1,");
        assertEquals("[en-US, fr-NL, nl-NL, en]", ids(locales).toString());
        assertEquals("[pt-BR]", ids(NFHttpAdapter.convertHttpAcceptLanguages(" pt_br ")).toString());
    }

    @Test
    public void unparsableOrEmptyHeaderGivesNoLocales() {
        assertTrue(NFHttpAdapter.convertHttpAcceptLanguages(null).isEmpty());
        assertTrue(NFHttpAdapter.convertHttpAcceptLanguages("x-fn,chrome://global").isEmpty());
        assertTrue(NFHttpAdapter.convertHttpAcceptLanguages("en;q=abc").isEmpty());
    }
}
