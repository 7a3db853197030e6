/*
 * Enumerates show member kinds, each with a numeric id and a display label returned by toString. A
 * static map built at class load resolves ids back to constants; fromId throws for unknown ids,
 * and safeFromId falls back to Unknown instead.
 */
package com.netflix.content;

import java.util.HashMap;
import java.util.Map;

public enum ShowMemberType {
    Unknown(-1, "Unknown"),
    Season(1, "Season"),  
    Volume(2, "Volume"),  
    Collection(3, "Collection"),
    Special(4, "Special"),
    Set(5, "Set"),
    Book(6, "Book"),
    Part(7, "Part"),
    Series(8, "Series"),
    Chapter(9, "Chapter"),
    
    // special code for shows with no nav label.  Returns empty string for the default display label
    NO_NAV_LABEL(10, "")
    ;

    private static final Map<Integer, ShowMemberType> SHOW_MEMBER_TYPES;
    static {
        SHOW_MEMBER_TYPES = new HashMap<Integer, ShowMemberType>();
        
        for(ShowMemberType mt : values()) {
            SHOW_MEMBER_TYPES.put(mt._typeId, mt);
        }
    }
    
    private final Integer _typeId;
    private final String _defaultDisplay;
    
    private ShowMemberType(Integer typeId, String defaultDisplayLabel) {
        _typeId = typeId;
        _defaultDisplay = defaultDisplayLabel;
    }
    
    public Integer getTypeId() {
        return _typeId;
    }
    
    /**
     * Returns the label rather than the constant name, so callers need name() for the identifier
     * form.
     */
    @Override
    public String toString() {
        return _defaultDisplay;
    }
    
    /**
     * Unmapped ids, including null, throw IllegalArgumentException. For example, fromId(10) gives
     * NO_NAV_LABEL, whose toString is empty.
     */
    public static ShowMemberType fromId(Integer id) {
        ShowMemberType result = SHOW_MEMBER_TYPES.get(id);
        if (result == null) {
            throw new IllegalArgumentException("Unknown ShowMemberType for id: " + id);
        }
        return result;
    }

    /**
     * Catches the exception and returns Unknown instead. So safeFromId(99) returns the same
     * constant that fromId(-1) would.
     */
    public static ShowMemberType safeFromId(Integer id) {
        try{
            return fromId(id);
        } catch (Exception e) {
            return Unknown;
        }
    }
}
