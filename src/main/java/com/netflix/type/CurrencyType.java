/*
 * Binds three currencies to an integer id, an ISO code and a Locale. A static id-to-constant map
 * is filled when the class loads and serves fromID, and getNumberFormat builds a currency
 * formatter from the stored locale.
 */
package com.netflix.type;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

public enum CurrencyType
{
    USD ( 1,"USD", Locale.US ),
    GBP( 2, "GBP", Locale.UK ),
    CAD( 3, "CAD", Locale.CANADA );

    private static HashMap<Integer, CurrencyType> byCurrencyId = new HashMap<Integer, CurrencyType>();

    /**
     * Enum constants are created before this block runs, so values() already holds all three
     * constants.
     */
    static
    {
        for (CurrencyType c : CurrencyType.values()) byCurrencyId.put(c.currencyId, c);
    }

    private Integer currencyId;
    private String currencyCode;
    private Locale locale;

    CurrencyType(int id, String code, Locale locale)
    {
        currencyId = id;
        currencyCode = code;
        this.locale = locale;
    }

    public Integer getCurrencyId()
    { 
        return currencyId;
    }
    public String getCurrencyCode()
    { 
        return currencyCode;
    }

    public Locale getCurrencyLocale()
    {
        return locale;
    }

    public NumberFormat getNumberFormat()
    {
        return NumberFormat.getCurrencyInstance(locale);
    }

    public static CurrencyType fromID(int currencyId)
    {
        // Unlike the other lookups in these types, an unknown id returns null from the map instead
        // of throwing; a fromID(4) call gives null.
        return byCurrencyId.get(currencyId);
    }


}
