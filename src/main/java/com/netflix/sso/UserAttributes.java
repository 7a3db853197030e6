package com.netflix.sso;

/**
 * The signed-on user: the name and the roles (group names) the identity provider asserts.
 */
public class UserAttributes {

    private String userName;
    private String roles;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }
}
