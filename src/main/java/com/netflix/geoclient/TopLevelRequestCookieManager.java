package com.netflix.geoclient;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.servo.monitor.DynamicCounter;
import com.netflix.type.ISOCountry;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TopLevelRequestCookieManager {
    static final String COOKIE_NAME = "tlr";

    private static final String COUNTER_ILLEGAL_COOKIE_VALUE = "TopLevelRequestCookie: illegal value";
    private static final String COUNTER_CREATE_FAILED = "TopLevelRequestCookie: unable to create";
    private static final String COUNTER_NOT_FOUND = "TopLevelRequestCookie: not found";

    private static final ILog LOGGER = LogManager.getLogger(TopLevelRequestCookieManager.class);

    private static final String VALUE_FMT = "%s|%d";
    /**
     * Cookie lifetime: 360 days.
     */
    private static final int LIFETIME_IN_SECS = (60 * 60 * 24 * 360);

    private static final TopLevelRequestCookieManager s_instance = new TopLevelRequestCookieManager();

    private TopLevelRequestCookieManager() {
    }

    public static TopLevelRequestCookieManager getInstance() {
        return s_instance;
    }

    public TopLevelRequestCookie findCookie(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null || cookies.length == 0) {
            return null;
        }
        TopLevelRequestCookie tlrCookie = null;
        for (int i = 0; i < cookies.length; ++i) {
            String name = cookies[i].getName();
            if (name != null && name.equals(COOKIE_NAME)) {
                tlrCookie = valueOf(cookies[i].getValue());
                break;
            }
        }
        if (tlrCookie == null) {
            DynamicCounter.increment(COUNTER_NOT_FOUND);
        }
        return tlrCookie;
    }

    private static TopLevelRequestCookie valueOf(String value) {
        TopLevelRequestCookie cookie = null;
        try {
            if (value != null) {
                cookie = new TopLevelRequestCookie(value);
            }
        } catch (Throwable t) {
            // log and ignore - cookie is not a requirement
            LOGGER.warn(t);
            DynamicCounter.increment(COUNTER_ILLEGAL_COOKIE_VALUE);
        }
        return cookie;
    }

    public void createCookie(ISOCountry country, HttpServletResponse response) {
        try {
            String value = String.format(VALUE_FMT, country.getId(), System.currentTimeMillis());
            Cookie cookie = new Cookie(COOKIE_NAME, value);
            // set the domain so the cookie is shared across all subdomains
            cookie.setDomain(".geo.example");
            cookie.setMaxAge(LIFETIME_IN_SECS);
            // trigger a Set-Cookie header in the response
            response.addCookie(cookie);
        } catch (Throwable t) {
            // throw this one up into the log, it might indicate a bug in our
            // own code
            LOGGER.warn(t);
            DynamicCounter.increment(COUNTER_CREATE_FAILED);
        }
    }

    /**
     * Marks the cookie for deletion. Client will delete it when it receives
     * the response.
     * 
     * @param response
     */
    public void deleteCookie(HttpServletResponse response) {
        Cookie cookie = new Cookie(COOKIE_NAME, "");
        // set the domain so the cookie is shared across all subdomains
        cookie.setDomain(".geo.example");
        // force the cookie to have 0 lifetime, and it will get deleted the next
        // time the response is returned to the client
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }
}
