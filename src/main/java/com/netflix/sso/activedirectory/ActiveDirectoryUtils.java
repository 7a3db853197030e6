package com.netflix.sso.activedirectory;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class to handle Active Directory names
 * 
 */
public class ActiveDirectoryUtils {
    private static String DC = "DC";
    private static String OU = "OU";
    private static String CN = "CN";
    
    /**
     * Parse roles based on encoded MemberOf attributes.  
     * A MemberOf attribute is of the format 
     * CN={common_name},OU={organization},DC={domain},DC={subdomain},DC=com 
     * 
     * Roles are identified by all memberOf lines whose joined DC parts equal
     * the provided domain filter and whose OU parts contain the provided
     * organization filter.  The role name is extracted from the common_name
     * attribute.
     * 
     * @param dcFilter
     * @param ouFilter
     * @param memberOf
     * @return
     */
    public static Set<String> parseRolesFromMemberOf(String dcFilter, String ouFilter, String memberOf) {
        // Example: dcFilter "corp.example.com", ouFilter "Groups" and entry
        // "CN=admins,OU=Groups,DC=corp,DC=example,DC=com" add "admins". Entries with more than one
        // CN, or missing DC, OU or CN, are skipped. A null memberOf fails in the loop.
        Set<String> roles = Sets.newHashSet();
        
        for (String entry : StringUtils.split(memberOf, ";")) {
            Map<String, List<String>> attr = parseEntry(entry);
            List<String> dc = attr.get(DC);
            List<String> ou = attr.get(OU);
            List<String> cn = attr.get(CN);
            
            if (dc != null && dcFilter.equals(StringUtils.join(attr.get(DC), ".")) && 
                ou != null && ou.contains(ouFilter) && 
                cn != null && cn.size() == 1) {
                roles.add(cn.get(0));
            }
        }
        return roles;
    }
    
    /**
     * Values keep their order of appearance here, unlike ActiveDirectoryRegexEntry.parseEntry. A
     * part without '=' fails at pair[1].
     */
    public static Map<String, List<String>> parseEntry(String entry) {
        Map<String, List<String>> attributes = Maps.newHashMap();
        
        for (String attribute : StringUtils.split(entry, ",")) {
            String[] pair = StringUtils.split(attribute, "=");
            List<String> list = attributes.get(pair[0]);
            if (list == null) {
                list = Lists.newArrayList();
                attributes.put(pair[0], list);
            }
            list.add(pair[1]);
        }
        return attributes;
    }
}
