/*
 * Parses one Active Directory distinguished name into domain, organizational unit and common name
 * parts, and joins them into a slash path. newMatcher builds a matcher over a semicolon-separated
 * list of such names and tests each role against every entry.
 */
package com.netflix.sso.activedirectory;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class to handle Active Directory names
 * 
 */
public class ActiveDirectoryRegexEntry {
    private static String DC = "DC";
    private static String OU = "OU";
    private static String CN = "CN";
    
    private String ou;
    private String cn;
    private String dc;

    private String fullPath;
    
    /**
     * For CN=admins,OU=Groups,DC=corp,DC=example,DC=com, the reversed DC values give dc
     * com.example.corp, ou Groups, cn admins and path com.example.corp/Groups/admins. The entry
     * must contain a CN part; if it has several, the last one wins.
     */
    public ActiveDirectoryRegexEntry(String entry) {
        Map<String, List<String>> attr = parseEntry(entry);
        this.dc = StringUtils.join(attr.get(DC), ".");
        this.ou =  StringUtils.join(attr.get(OU), ".");
        this.cn = attr.get(CN).get(0);
        this.fullPath = StringUtils.join(Lists.newArrayList(dc, ou, cn), "/");
    }
    
    public boolean matches(String regex) {
        return regex.equals(this.cn) || fullPath.matches(regex);
    }
    
    public static Map<String, List<String>> parseEntry(String entry) {
        Map<String, List<String>> attributes = Maps.newHashMap();
        
        // Repeated keys, such as several DC parts, collect into one list per key.
        for (String attribute : StringUtils.split(entry, ",")) {
            String[] pair = StringUtils.split(attribute, "=");
            LinkedList<String> list = (LinkedList<String>) attributes.get(pair[0]);
            if (list == null) {
                list = Lists.newLinkedList();
                attributes.put(pair[0], list);
            }
            // Values are stored in reverse order of appearance
            list.addFirst(pair[1]);
        }
        return attributes;
    }

    public String getDomainController() {
        return dc;
    }
    
    public String getOrganizationalUnits() {
        return ou;
    }
    
    public String getCommonName() {
        return cn;
    }
    
    public String getPath() {
        return fullPath;
    }
    
    /**
     * Get a static matcher 
     * @param entries
     * @return
     */
    public static ActiveDirectoryMatcher newMatcher(String entries) {
        final List<ActiveDirectoryRegexEntry> roles = Lists.newLinkedList();
        
        // A null list becomes empty, giving a matcher with no entries that rejects every role.
        if (entries == null)
            entries = "";

        final String[] groups = StringUtils.split(entries, ";");
        
        for (String entry : StringUtils.split(entries, ";")) {
            roles.add(new ActiveDirectoryRegexEntry(entry));
        }

        return new ActiveDirectoryMatcher() {
            public boolean isUserInRole(String regex) {
                for (ActiveDirectoryRegexEntry role : roles) {
                    if (role.matches(regex))
                        return true;
                }
                return false;
            }

            public List<String> getGroups() {
                // Returns a fixed-size list view over the split names.
                return Arrays.asList(groups);
            }
        };
    }

    @Override
    public String toString() {
        return "ActiveDirectoryEntry [dc=" + dc + ", ou=" + ou + ", cn=" + cn + ", fullPath=" + fullPath + "]";
    }
}
