/*
 * Answers role checks and lists the group entries behind them.
 */
package com.netflix.sso.activedirectory;

import java.util.List;

public interface ActiveDirectoryMatcher {
    boolean isUserInRole(String role);
    List<String> getGroups();
}
