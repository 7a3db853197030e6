/*
 * Stores SSO session attributes as browser cookies, so nothing is kept on the server. Each call
 * returns a new view bound to one request context: writes add a cookie to the servlet response and
 * reads scan the cookies of the servlet request. A value written during a request is therefore not
 * readable until the client sends it back on a later request. Values are URL-encoded with UTF-8 on
 * write and decoded on read.
 */
package com.netflix.sso.sessionmanager.cookie;

import com.netflix.sso.RequestContext;
import com.netflix.sso.SsoSession;
import com.netflix.sso.SsoSessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.http.Cookie;

public class CookieSessionManager implements SsoSessionManager {
    /**
     * Under the servlet Cookie API a negative max age makes a browser-session cookie that is
     * dropped when the browser closes.
     */
    private int ttlInSeconds = -1;
    @Override
    public void initialize(Properties props) {
    }

    @Override
    public SsoSession getOrCreateSession(RequestContext context) {
        return new SsoSession() {
            @Override
            public void setAttribute(String name, String value) {
                // URL-encoded, since a value such as the ';'-separated roles holds characters a
                // cookie value can't carry.
                final Cookie cookie = new Cookie(name, value == null ? null : encode(value));
                // The TTL is read at write time, so calling setTtl later affects only cookies
                // written afterwards.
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
                // If the request carries several cookies with the same name, the first match wins.
                for (Cookie cookie : cookies) {
                    if ( key.equals(cookie.getName())) {
                        // Reverses encode, for example a stored "a%3Bb" comes back as "a;b".
                        return cookie.getValue() == null ? null : decode(cookie.getValue());
                    }
                }
                return null;
            }
            
            @Override
            public void invalidate() {
            }
        };
    }
    

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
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
