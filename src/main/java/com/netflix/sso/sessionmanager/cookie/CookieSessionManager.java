package com.netflix.sso.sessionmanager.cookie;

import com.netflix.sso.RequestContext;
import com.netflix.sso.SsoSession;
import com.netflix.sso.SsoSessionManager;

import java.util.Properties;

import javax.servlet.http.Cookie;

public class CookieSessionManager implements SsoSessionManager {
    private int ttlInSeconds = -1;
    @Override
    public void initialize(Properties props) {
    }

    @Override
    public SsoSession getOrCreateSession(RequestContext context) {
        return new SsoSession() {
            @Override
            public void setAttribute(String name, String value) {
                final Cookie cookie = new Cookie(name, value);
                cookie.setMaxAge(ttlInSeconds);
                context.getServletResponse().addCookie(cookie);
            }

            @Override
            public String getAttribute(String key) {
                Cookie[] cookies = context.getSevletRequest().getCookies();
                // the request has no cookies at all
                if (cookies == null) {
                    return null;
                }
                for (Cookie cookie : cookies) {
                    if ( key.equals(cookie.getName())) {
                        return cookie.getValue();
                    }
                }
                return null;
            }
            
            @Override
            public void invalidate() {
            }
        };
    }
    

    @Override
    public void shutdown() {
    }

    @Override
    public void setTtl(int ttlInSecond) {
        this.ttlInSeconds = ttlInSecond;
    }

    @Override
    public int getTtl() {
        return this.ttlInSeconds;
    }
}
