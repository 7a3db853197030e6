/*
 * Lists media profile kinds and parses them from text by constant name, with one extra alias.
 */
package com.netflix.content;

import java.util.HashMap;
import java.util.Map;

public enum ProfileType {
    MUXED, VIDEO, AUDIO, TEXT, UNKNOWN;
    
    private static final Map<String, ProfileType> types = new HashMap<String, ProfileType>();
    static {
        for(ProfileType type : values()) {
            types.put(type.toString(), type);
        }
    }
    
    /**
     * Lookup is case-sensitive on the constant name. Only "TIMEDTEXT", in any case, maps to TEXT,
     * and anything else, including null, throws IllegalArgumentException.
     */
    public static ProfileType fromString(String str) {
        ProfileType pt = types.get(str);
        
        if (pt != null) return pt;
        
        if ("TIMEDTEXT".equalsIgnoreCase(str)) return TEXT;
        
        throw new IllegalArgumentException("No Enum const MediaType."+str);
    }
}
