/*
 * Maps a fixed set of countries to an integer id, a territory code and a CurrencyType. A constant
 * can be found from an id, a Locale or the configured country id. Id lookups scan values() and
 * throw IllegalArgumentException when nothing matches, and both fromID and
 * fromNetflixConfiguration go through valueOf(int).
 */
package com.netflix.type;

import com.netflix.annotations.Expires;
import com.netflix.config.NetflixConfiguration;

import java.util.Locale;

/**
 * This type exists for legacy support.  Please use Country instead
 *
 */
@Deprecated
@Expires(expiryDate = "2011-07-01", owner = "MMD")
public enum CountryType
{
    @Deprecated OTHER   (-1, "OTHER", CurrencyType.USD),
    @Deprecated GLOBAL  (0, "GLOBAL", CurrencyType.USD),
    @Deprecated US      (1, "US", CurrencyType.USD),
    @Deprecated UK      (2, "UK", CurrencyType.GBP),
    @Deprecated CA      (3, "CA", CurrencyType.CAD);

    private int _id;
    private final String _territoryCode;
    private final CurrencyType _currencyType;

    @Deprecated
    CountryType(int id, String territoryCode, CurrencyType currency)
    {
        _id = id;
        _territoryCode = territoryCode;
        _currencyType = currency;
    }

    /**
     * Overloads the generated valueOf(String) with a linear scan over the ids, so 2 returns UK and
     * 4 throws.
     */
    @Deprecated
    public static CountryType valueOf(int id)
    {
        for (CountryType candidate : values())
        {
            if (candidate.asInt() == id)
            {
                return candidate;
            }
        }

        throw new IllegalArgumentException("id: " + id + " is not a valid country id!");
    }

    @Deprecated
    public static CountryType fromID(int id)
    {
        return valueOf(id);
    }

    @Deprecated
    public static CountryType forLocale(Locale l)
    {
        // US and UK match on language and country, so fr_US fails here, while Canada matches on
        // country alone, so both en_CA and fr_CA give CA; a null locale gets past both equals
        // checks and throws NullPointerException at getCountry().
        if (Locale.US.equals(l))
        {
            return US;
        }
        else if (Locale.UK.equals(l))
        {
            return UK;
        }
        else if (Locale.CANADA.getCountry().equals(l.getCountry()))
        {
            return CA;
        }
        else
        {
            throw new IllegalArgumentException("Locale " + l + " is not supported!");
        }
    }

    @Deprecated
    public static CountryType fromNetflixConfiguration()
    {
        String countryID = NetflixConfiguration.getCountryId();
        
        // Any failure, such as NumberFormatException from a null or non-numeric id or the
        // IllegalArgumentException from valueOf, is rethrown as one IllegalArgumentException with
        // the cause attached.
        try
        {
            return valueOf(Integer.parseInt(countryID));
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("NetflixConfiguration.getCountryId() didn't return a valid country ID", e);
        }
    }

    public int asInt()
    {
        return _id;
    }

    /**
     * Returns the same id as asInt().
     */
    public int getID()
    {
        return _id;
    }

    public String getTerritoryCode()
    {
        return _territoryCode;
    }

    public CurrencyType getCurrency()
    {
        return _currencyType;
    }
}
