/*
 * Keeps SSO attributes in the servlet container's HttpSession, behind the same session-manager
 * interface. Each call to getOrCreateSession creates the HttpSession if it is absent and resets
 * its inactivity timeout to the current TTL. The returned wrapper then delegates reads, writes and
 * invalidation to that session.
 */
package com.netflix.sso.sessionmanager.memory;

import com.netflix.sso.RequestContext;
import com.netflix.sso.SsoSession;
import com.netflix.sso.SsoSessionManager;

import java.util.Properties;

import javax.servlet.http.HttpSession;

public class StandardSessionManager implements SsoSessionManager {

    /**
     * The default is 3600 seconds, one hour of inactivity.
     */
    private int ttlInSeconds = 3600;
    @Override
    public void initialize(Properties props) {
    }

    @Override
    public SsoSession getOrCreateSession(RequestContext context) {
        final HttpSession session = context.getSevletRequest().getSession();
        // This runs on every call, so a changed TTL also reaches sessions that already exist.
        session.setMaxInactiveInterval(ttlInSeconds);
        return new SsoSession() {
            @Override
            public void setAttribute(String name, String value) {
                session.setAttribute(name, value);
            }

            @Override
            public String getAttribute(String name) {
                Object attr = session.getAttribute(name);
                if (attr == null)
                    return null;
                // Values stored through setAttribute are Strings and come back unchanged, while
                // any other object in the session is returned as its toString.
                return attr.toString();
            }
            
            @Override
            public void invalidate() {
                session.invalidate();
            }
        };
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void setTtl(int ttlInSeconds) {
        this.ttlInSeconds = ttlInSeconds;
    }

    @Override
    public int getTtl() {
        return this.ttlInSeconds;
    }
}
