// Stand-in for the outside password-guard wrapper: names the calling (operating system) user,
// hands out the password kept for that user, and opens a key manager session with it. The
// passwords are kept in the configuration as srwrapper.password.<user>; none set, none given.
package com.netflix.srwrapper;

import com.ingrian.security.nae.NAESession;
import com.netflix.config.NetflixConfiguration;

public class SRWrapper {

    public static final String PASSWORD_PROPERTY_PREFIX = "srwrapper.password.";

    public static String getCaller() {
        return System.getProperty("user.name");
    }

    public static String getPgoPassword() {
        return NetflixConfiguration.getConfigInstance().getString(PASSWORD_PROPERTY_PREFIX + getCaller());
    }

    public static NAESession getNAESession(String user, String password) throws Exception {
        return NAESession.getSession(user, password.toCharArray());
    }
}
