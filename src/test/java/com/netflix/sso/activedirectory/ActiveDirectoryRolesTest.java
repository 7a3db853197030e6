/*
 * Checks three ways of turning a semicolon-separated Active Directory memberOf value into roles:
 * parsing for one domain and OU, a regex matcher and a prefix matcher. The same four distinguished
 * names feed all three, so each case shows which entries a given approach accepts.
 */
package com.netflix.sso.activedirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class ActiveDirectoryRolesTest {

    private static final String MEMBER_OF = "CN=admins,OU=Groups,DC=corp,DC=example,DC=com;"
                                            + "CN=other,OU=Teams,DC=corp,DC=example,DC=com;"
                                            + "CN=a,CN=b,OU=Groups,DC=corp,DC=example,DC=com;"
                                            + "CN=ext,OU=Groups,DC=example,DC=org";

    @Test
    public void rolesFromGroupNames() {
        // Only the first entry gives a role. The second sits in OU Teams, the third has two CN
        // parts and the fourth is in another domain.
        assertEquals(Collections.singleton("admins"),
                     ActiveDirectoryUtils.parseRolesFromMemberOf("corp.example.com", "Groups", MEMBER_OF));

        // The text is cut at the last ';', so the regex matcher gets only the first three entries.
        // getGroups below counts those three.
        ActiveDirectoryMatcher regex = ActiveDirectoryRegexEntry.newMatcher(MEMBER_OF.substring(0, MEMBER_OF.lastIndexOf(';')));
        assertTrue(regex.isUserInRole("admins"));
        // Whole patterns also match, written as reversed domain, OU and name joined by '/'. Here
        // that form matches the Teams entry.
        assertTrue(regex.isUserInRole("com\\.example\\.corp/Teams/.*"));
        assertFalse(regex.isUserInRole("adm"));
        assertEquals(3, regex.getGroups().size());

        ActiveDirectoryMatcher prefix = ActiveDirectoryPrefixEntry.newMatcher(MEMBER_OF);
        assertTrue(prefix.isUserInRole("admins"));
        assertFalse(prefix.isUserInRole("adm"));
        assertFalse(prefix.isUserInRole("dev"));
        // A null memberOf gives a matcher that grants no role, not even the empty name.
        assertFalse(ActiveDirectoryPrefixEntry.newMatcher(null).isUserInRole(""));
    }
}
