package com.netflix.sso;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

/**
 * Principal holding the user's names and LDAP group assignments.
 * Group entries have the form
 * CN={name},OU=Groups,DC={domain},...
 * 
 * Role names are taken from the CN part of each group entry.
 */
public class SsoPrincipal implements Principal {
    private final String name;
    private final String fullname;
    private final String email;
    private final List<String> groups;
    /**
     * Filled on the first isUserInRole call, from the group entries.
     */
    private List<String> roleNames;
    
    public SsoPrincipal(String name, String fullname, String email, List<String> groups) {
        this.name  = name;
        this.fullname = fullname;
        this.email = email;
        // The list is stored as given, and getGroups returns this same list.
        this.groups = groups;
        this.roleNames = new ArrayList<String>();
    }

    @Override
    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullname;
    }
    
    public String getEmailAddress() {
        return email;
    }
    
    public List<String> getGroups() {
        return groups;
    }

    /**
     * Role names are the text between "CN=" and the next ",OU=". Example:
     * "CN=admins,OU=Groups,DC=corp" gives "admins". An entry with no ",OU=" after "CN=" makes
     * substring throw.
     */
    public boolean isUserInRole(String role) {
        // Lazily extract the role names from the group entries
        if (this.roleNames.isEmpty()) {
            List<String> names = new ArrayList<String>();
            for (String group : groups) {
                int begin = group.indexOf("CN=");
                int end   = group.indexOf(",OU=", begin);
                names.add(group.substring(begin+3, end));
            }
            roleNames = names;
        }
        if (roleNames.contains(role)) {
            return true;
        }
        return false;
    }
}
