package com.netflix.sso.activedirectory;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class to handle Active Directory names
 * 
 */
public class ActiveDirectoryPrefixEntry {
    private String entry;
    private static final String GROUP = "OU=Groups";
    
    public ActiveDirectoryPrefixEntry(String entry) {
        this.entry = entry;
    }
    
    /**
     * A null or empty role matches any entry. Otherwise the role must match whole leading
     * components, with or without "CN=", so "adm" does not match "CN=admins,...".
     */
    public boolean matches(String role) {
        if (role == null || role.isEmpty())
            return true;
        return entry.equals("CN=" + role) || entry.startsWith("CN=" + role + ",")
                || entry.equals(role) || entry.startsWith(role + ",");
    }
    
    /**
     * Get a static matcher 
     * @param entries
     * @return
     */
    public static ActiveDirectoryMatcher newMatcher(String entries) {
        // Entries are split on ';' with empty pieces dropped. A null string gives a matcher with
        // no groups, which denies every role, even an empty one.
        final List<ActiveDirectoryPrefixEntry> roles = Lists.newLinkedList();
        final List<String> groups = Lists.newArrayList();
        if (entries == null)
            entries = "";
        
        for (String entry : StringUtils.split(entries, ";")) {
            groups.add(entry);
            roles.add(new ActiveDirectoryPrefixEntry(entry));
        }

        return new ActiveDirectoryMatcher() {
            public boolean isUserInRole(String regex) {
                for (ActiveDirectoryPrefixEntry role : roles) {
                    if (role.matches(regex))
                        return true;
                }
                return false;
            }

            public List<String> getGroups() {
                return groups;
            }
        };
    }
}
