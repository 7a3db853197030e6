package com.netflix.type;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The countries known to the platform: one instance per ISO 3166 two-letter code (with "AN"), plus
 * {@link #UNKNOWN_REGION} ("ZZ").
 */
public final class NFCountry extends AbstractIdObject<String, ISOCountry> implements ISOCountry
{
	private static final Map<String, NFCountry> VALUES = new LinkedHashMap<String, NFCountry>();

	static
	{
		for (String code : Locale.getISOCountries())
		{
			VALUES.put(code, new NFCountry(code));
		}
		// The Netherlands Antilles: still in the geo data (DefaultGeoData), gone from newer JDKs' list.
		VALUES.put("AN", new NFCountry("AN"));
		VALUES.put("ZZ", new NFCountry("ZZ"));
	}

	public static final NFCountry US = VALUES.get("US");
	public static final NFCountry CA = VALUES.get("CA");
	public static final NFCountry GB = VALUES.get("GB");
	public static final NFCountry UNKNOWN_REGION = VALUES.get("ZZ");

	private static final IdObjectManager<String, ISOCountry> MANAGER = new AbstractIdObjectManager<String, ISOCountry>(String.class, ISOCountry.class)
	{
		// Countries are never created, so createIfNeeded is ignored.
		public <T extends ISOCountry> T findObject(String id, Class<T> desiredType, boolean createIfNeeded)
		{
			NFCountry obj = VALUES.get(id);
			if (obj != null && desiredType.isInstance(obj))
			{
				return desiredType.cast(obj);
			}
			return null;
		}
	};

	private NFCountry(String id)
	{
		super(id);
	}

	public Class<ISOCountry> getBaseType()
	{
		return ISOCountry.class;
	}

	static IdObjectManager<String, ISOCountry> getManager()
	{
		return MANAGER;
	}

	/**
	 * @param id the two-letter code, e.g. "US"
	 * @throws IllegalArgumentException if no country has that code
	 */
	public static NFCountry findInstance(String id)
	{
		NFCountry country = (id == null) ? null : VALUES.get(id);
		if (country == null)
		{
			throw new IllegalArgumentException("Unknown country: " + id);
		}
		return country;
	}

	/**
	 * Looks a country up by its legacy numeric ID (1 US, 2 UK, 3 CA, as in CountryType).
	 * @throws IllegalArgumentException for any other ID
	 */
	public static NFCountry findInstance(int legacyId)
	{
		switch (legacyId)
		{
			case 1: return US;
			case 2: return GB;
			case 3: return CA;
			default: throw new IllegalArgumentException("Unknown legacy country id: " + legacyId);
		}
	}

	/**
	 * The country of a VCountry, by its legacy numeric ID.
	 */
	public static NFCountry findInstance(VCountry vCountry)
	{
		return findInstance(vCountry.getId().intValue());
	}

	public static Collection<NFCountry> getAll()
	{
		return Collections.unmodifiableCollection(VALUES.values());
	}
}
