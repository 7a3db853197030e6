/*
 * Maps each protection scheme to a numeric DB id and a readable DB name, with three reverse
 * lookups: by constant name, by DB name and by DB id. Each lookup scans a cached copy of values()
 * and throws IllegalArgumentException when nothing matches.
 */
package com.netflix.type;

/**
 * Protection type enumeration
 */
public enum ProtectionType {
    NONE (1, "None"),
    WMDRM (2, "Windows Media DRM"),
    PLAYREADY (3, "PlayReady DRM"),
    AACS (4, "AACS"),
    ;

    private final int _id;
    private final String _dbName;

    // optimization
    private static final ProtectionType[] s_allValues = values();

    ProtectionType(int id, String name)
    {
        this._id = id;
        this._dbName = name;
    }

    /**
     * Exact, case-sensitive match on the constant name, so "WMDRM" matches and "wmdrm" throws.
     */
    public static ProtectionType toProtectionType(String name)
    {
        for (ProtectionType e : s_allValues)
        {
            if (e.name().equals(name))
            {
                return e;
            }
        }
        throw new IllegalArgumentException("No Enum const ProtectionType." + name);
    }

    /**
     * Matches the readable name, so "PlayReady DRM" gives PLAYREADY; null matches nothing, because
     * equals(null) is false, and throws.
     */
    public static ProtectionType convertDBName(String name)
    {
        for (ProtectionType e : s_allValues)
        {
            if (e._dbName.equals(name))
            {
                return e;
            }
        }

        throw new IllegalArgumentException("No ProtectionType constant exists with a DB name of " + name);
    }

    /**
     * With an id of 3 the scan returns PLAYREADY, and 0 or 5 throws.
     */
    public static ProtectionType convertDBID(int id)
    {
        for (ProtectionType e : s_allValues)
        {
            if (e._id == id)
            {
                return e;
            }
        }

        throw new IllegalArgumentException("No ProtectionType constant exists with a DB ID of " + id);
    }

    public String getDBName()
    {
        return _dbName;
    }

    public int getID()
    {
        return _id;
    }
}
