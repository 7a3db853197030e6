/*
 * Single-letter constants plus NULL, resolved from text by an exact, case-sensitive name match
 * that throws IllegalArgumentException on unknown text.
 */
package com.netflix.type;

public enum WebTextEnum
{
    I, P, S, L, W, U, N, NULL;

    // optimization
    private static WebTextEnum[] s_webtextenumvalues = values();
    /**
     * The text "NULL" gives the NULL constant, while a null argument matches no name and throws.
     */
    public static WebTextEnum fromString(String strText)
    {
        for (WebTextEnum wt : s_webtextenumvalues)
        {
            if (wt.name().equals(strText))
            {
                return wt;
            }
        }
        throw new IllegalArgumentException("No Enum const WebTextEnum." + strText);
    }
}
