package com.netflix.type;

import com.netflix.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The MediaType (e.g. "DVD, "Blu-Ray", "Instant") to which a Stripe may apply.
 */
public enum MediaType
{
    /** (Plastic) Standard-definition DVD */ DD(Kind.PLASTIC),
    /** (Plastic) High-definition DVD */ HD(Kind.PLASTIC),
    /** (Plastic) Blu-ray Disc */ BR(Kind.PLASTIC),
    /** (Electronic) Instant Download */ ED(Kind.ELECTRONIC),
    ;

    /**
     * An enumeration of high-level types of media.
     */
    public static enum Kind
    {
    /** Physical media */
    PLASTIC,
    /** Electronic delivery */
    ELECTRONIC,
    }

    private final Kind _kind;

    MediaType(Kind k)
    {
        _kind = k;
    }

    /**
     * Gets the media "kind" this media type represents.
     * 
     * @return a media kind object
     */
    public Kind getKind()
    {
        return _kind;
    }


    //-------------------------------------------------------------------------
    //  Static methods
    //-------------------------------------------------------------------------

    // Constants
    private static MediaType[] s_mediaTypeValues = values();
    /**
     * Assigned once in the static block below. They stay null until class initialisation finishes.
     */
    public static Set<MediaType> ALL_PLASTIC;
    public static Set<MediaType> ALL_ELECTRONIC;
    private static Map<Kind, List<MediaType>> KIND_MAP;
    private static Map<String, MediaType> TYPE_MAP;

    @Deprecated public static List<String> PLASTIC_STRINGS;

    // Populate the mapping from Kind to MediaType values and other convenience
    // constants like PLASTIC_STRINGS.
    static
    {
        // Runs after all constants exist, so values() is complete here.
        EnumMap<Kind, List<MediaType>> kindMap = new EnumMap<Kind, List<MediaType>>(Kind.class);

        Set<MediaType> plastics = EnumSet.noneOf(MediaType.class);
        Set<MediaType> electronics = EnumSet.noneOf(MediaType.class);

        for (MediaType m : MediaType.values())
        {
            // Build a list of the media types that are on each kind
            // and save it in the KIND_MAP mapping.
            List<MediaType> kindMedia = kindMap.get(m._kind);
            if (kindMedia == null)
            {
                kindMedia = new ArrayList<MediaType>();
                kindMap.put(m._kind, kindMedia);
            }
            kindMedia.add(m);

            // Record in special lists of interesting media kinds.
            switch (m._kind)
            {
                case PLASTIC:
                    plastics.add(m);
                    break;
                case ELECTRONIC:
                    electronics.add(m);
                    break;
                // No current Kind reaches this. A Kind added without a case fails class
                // initialisation.
                default:
                    throw new RuntimeException("Unknown media kind: "+m._kind);
            }
        }

        // Sanitize and convert the media type lists to immutable type collections.
        for (Kind k : kindMap.keySet())
        {
            // The cast holds because every list was created as an ArrayList above.
            ArrayList<MediaType> typeList = (ArrayList<MediaType>)kindMap.get(k);
            if (typeList != null)
            {
                typeList.trimToSize();
                // Replacing the value of an existing key is not a structural change, so it is
                // allowed while iterating keySet.
                kindMap.put(k, Collections.unmodifiableList(typeList));
            }
            else
            {
                // This is not expected. We should always have at least one
                // MediaType value defined for every Kind defined.
                kindMap.put(k, Collections.<MediaType>emptyList());
            }
        }
        KIND_MAP = Collections.unmodifiableMap(kindMap);
        // Sets are automatically sanitized (they cannot contain duplicates)
        ALL_PLASTIC = Collections.unmodifiableSet(plastics);
        ALL_ELECTRONIC = Collections.unmodifiableSet(electronics);

        // EnumSet iterates in declaration order, so this yields ["DD", "HD", "BR"].
        List<String> names = new ArrayList<String>(ALL_PLASTIC.size());
        for (MediaType mt : ALL_PLASTIC)
            names.add(mt.name());
        PLASTIC_STRINGS = Collections.unmodifiableList(names);

        Map<String, MediaType> typeMap = new HashMap<String, MediaType>();
        for (MediaType mt : values())
        {
            // toString is not overridden, so keys are the exact, case-sensitive constant names.
            typeMap.put(mt.toString(), mt);
        }
        TYPE_MAP = Collections.unmodifiableMap(typeMap);

    }

    /**
     * Gets a collection containing all of the media types that are of a
     * particular kind. The collection is, immutable, and the order of the
     * values in the collection is tied to the order in which enumerated
     * values were declared in this class.
     * 
     * @param k The media kind to be queried
     * @return A List containing the media types of that kind
     */
    public static List<MediaType> getTypesForKind(Kind k)
    {
        // Returns null, not an empty list, for a Kind no constant uses, because only kinds seen in
        // the loop become keys.
        return KIND_MAP.get(k);
    }


    /**
     * Takes a comma-separated sequence of MediaType names and returns
     * the set of MediaType enum values.
     * 
     * @param mediaTypeCsv A non-null string.
     * @return A non-null enumeration set of MediaType values.
     */
    public static Set<MediaType> parseMediaTypes(String mediaTypeCsv)
    {
        Collection<String> strings = Arrays.asList(StringUtils.splitCsv(mediaTypeCsv));
        return parseMediaTypes(strings);
    }

    /**
     * Takes a collection of MediaType names and returns the set of MediaType
     * enum values.
     * 
     * @param mediaTypeStrings
     * @return Enum set of media types.
     */
    public static Set<MediaType> parseMediaTypes(Collection<String> mediaTypeStrings)
    {
        Set<MediaType> result = EnumSet.noneOf(MediaType.class);
        for (String s : mediaTypeStrings)
        {
            // Enum.valueOf is case-sensitive and throws on an unknown name. The EnumSet drops
            // duplicates and orders by declaration.
            result.add(valueOf(s));
        }
        return result;
    }

    /**
     * Takes a sequence of comma-separated MediaType names and returns
     * a list of matching MediaType enum values. 
     * 
     * @param mediaTypeCsv
     * @return list of media types
     */
    public static List<MediaType> parseMediaTypeList(String mediaTypeCsv)
    {
        Collection<String> strings = Arrays.asList(StringUtils.splitCsv(mediaTypeCsv));
        return parseMediaTypeList(strings);
    }

    /**
     * Takes a collection of MediaType names and returns a list of
     * matching MediaType enum values.
     * 
     * @param mediaTypeStrings
     * @return list of media types
     */
    public static List<MediaType> parseMediaTypeList(Collection<String> mediaTypeStrings)
    {
        List<MediaType> result = new ArrayList<MediaType>(mediaTypeStrings.size());
        for (String s : mediaTypeStrings)
        {
            // Keeps input order and duplicates. A null name finds no entry and throws.
            result.add(toMediaType(s));
        }
        return result;
    }

    /**
     * Takes a set of MediaType values and returns a comma-separated list of
     * their names.
     * 
     * @param s
     * @return A string containing the name of each entry separated by commas.
     */
    public static String formatMediaTypes(Set<MediaType> s)
    {
        return StringUtils.formatCsv(s);
    }

    /**
     * Converts a type name into its matching enumeration value.
     * @param name The name of the media type to be recovered.
     * @return The media type. (DVD, BluRay, etc)
     */
    public static MediaType toMediaType(String name)
    {
        MediaType type = TYPE_MAP.get(name);
        if (type != null)
        {
            return type;
        }
        throw new IllegalArgumentException("No Enum const MediaType." + name);
    }
}
