/*
 * Checks that listeners in ResponseChangeListenerRegistry can veto header, status and cookie
 * changes made through ResponseWrapper. Guard vetoes the X-Blocked header and status 500, and
 * CookieGuard narrows the interest to cookie adds. The registry is reached through static methods,
 * so its state is shared. Each test therefore calls initialize before registering its listener and
 * unregisters it in a finally block, so the listener cannot leak into later tests. The first test
 * drives a real servlet through LocalServer. The other two query the registry directly or use a
 * response proxy with no behaviour.
 */
package com.netflix.server.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netflix.server.base.listeners.ChangeInfo;
import com.netflix.server.base.listeners.Interest;
import com.netflix.server.base.listeners.MutatedEntity;
import com.netflix.server.base.listeners.MutationType;
import com.netflix.server.base.listeners.ResponseChangeListener;
import com.netflix.server.base.listeners.ResponseChangeListenerRegistry;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class ResponseWrapperTest {

    /** Vetoes the header X-Blocked and any 500 status. */
    public static class Guard implements ResponseChangeListener {
        @Override
        public boolean isReentrant() {
            return false;
        }

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public Set<Interest> getInterests() {
            Set<Interest> interests = new HashSet<Interest>();
            // The null entity name makes this interest cover every header name for these three
            // mutation types, so the name check is left to onChange.
            interests.add(new Interest(MutatedEntity.Header, null, MutationType.Add, MutationType.Overwrite, MutationType.Update));
            interests.add(new Interest(MutatedEntity.ResponseCode, null, MutationType.Update));
            return interests;
        }

        @Override
        public boolean onChange(ChangeInfo changeInfo, ServletRequest servletRequest, ServletResponse servletResponse) {
            // Returning false vetoes the change. For example, setStatus(500) gives 500 != 500,
            // which is false and so vetoed, while setStatus(202) passes.
            if (changeInfo.getEntity() == MutatedEntity.ResponseCode) {
                return changeInfo.getProposedValueAsInt() != 500;
            }
            // The name comparison ignores case, so "x-blocked" would be vetoed too. Every other
            // header passes.
            return !"X-Blocked".equalsIgnoreCase(changeInfo.getEntityName());
        }

        @Override
        public void onRegister() {
        }

        @Override
        public void onUnregister(Interest... unregisteredInterest) {
        }
    }

    /** Vetoes any cookie whose text starts with "blocked=". */
    public static class CookieGuard extends Guard {
        @Override
        public Set<Interest> getInterests() {
            // Replaces the inherited interests, so this listener is consulted only for cookie
            // adds, not for headers or status.
            Set<Interest> interests = new HashSet<Interest>();
            interests.add(new Interest(MutatedEntity.Cookie, null, MutationType.Add));
            return interests;
        }

        @Override
        public boolean onChange(ChangeInfo changeInfo, ServletRequest servletRequest, ServletResponse servletResponse) {
            // The test expects the cookie ("blocked", "1") to arrive here as text beginning
            // "blocked=", and that text is vetoed.
            return !changeInfo.getProposedValueAsString().startsWith("blocked=");
        }
    }

    public static class WrappedServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            ResponseWrapper wrapper = new ResponseWrapper(resp, true);
            // Counts the vetoed calls. The test expects exactly two: the X-Blocked header and
            // status 500.
            int vetoes = 0;
            try {
                // A veto surfaces as ResponseChangeVetoedException at the call itself, so each
                // vetoed call is wrapped separately and later calls still run.
                wrapper.setHeader("X-Blocked", "1");
            } catch (ResponseChangeVetoedException e) {
                vetoes++; // vetoes fail fast by default
            }
            wrapper.addHeader("X-Allowed", "2");
            try {
                wrapper.setStatus(500);
            } catch (ResponseChangeVetoedException e) {
                vetoes++;
            }
            wrapper.setStatus(202);
            // Sent after both vetoes so the count is final. X-Vetoes is not blocked, so it reaches
            // the client as "2".
            wrapper.addIntHeader("X-Vetoes", vetoes);
            wrapper.getWriter().print("buffered");
            try {
                // Nothing in this server copies the buffered body out, so without this call the
                // client would not receive "buffered".
                wrapper.commit(); // NFFilter copies the buffered body out after the chain
            } catch (javax.servlet.ServletException e) {
                throw new IOException(e);
            }
        }
    }

    @Test
    public void listenersVetoChanges() throws Exception {
        // The registry must be initialized before register, which is why every test starts this
        // way.
        ResponseChangeListenerRegistry.initialize(); // as NFFilter.init does
        Guard guard = new Guard();
        ResponseChangeListenerRegistry.register(guard);
        LocalServer server = new LocalServer();
        server.context.addServlet(new ServletHolder(new WrappedServlet()), "/*");
        server.start();
        try {
            LocalServer.Reply reply = server.call("GET", "/x", null);
            assertEquals(202, reply.status);
            assertEquals("buffered", reply.body);
            assertEquals("2", reply.connection.getHeaderField("X-Allowed"));
            // The vetoed header never reached the real response.
            assertNull(reply.connection.getHeaderField("X-Blocked"));
            assertEquals("2", reply.connection.getHeaderField("X-Vetoes"));
        } finally {
            server.stop();
            // Unregistering in finally keeps the statically held Guard from vetoing changes in
            // other tests.
            ResponseChangeListenerRegistry.unregister(guard);
        }
    }

    @Test
    public void closestMatchCountsAListenerOnTheWholeEntity() throws Exception {
        ResponseChangeListenerRegistry.initialize();
        // This interest names neither a header nor any mutation type. It should still count as a
        // listener for a specific header and mutation.
        Guard guard = new Guard() {
            @Override
            public Set<Interest> getInterests() {
                Set<Interest> interests = new HashSet<Interest>();
                interests.add(new Interest(MutatedEntity.Header, null));
                return interests;
            }
        };
        ResponseChangeListenerRegistry.register(guard);
        try {
            // The interest without a name or mutation type matches the lookup for header "X-Foo"
            // with Add.
            assertEquals(1, ResponseChangeListenerRegistry.getListeners("X-Foo", MutationType.Add).size());
            assertTrue(ResponseChangeListenerRegistry.hasClosestMatchListener(MutatedEntity.Header, MutationType.Add, "name", "X-Foo"));
        } finally {
            ResponseChangeListenerRegistry.unregister(guard);
        }
    }

    @Test
    public void cookieListenerReadsTheAddedCookieAsText() throws Exception {
        ResponseChangeListenerRegistry.initialize();
        CookieGuard guard = new CookieGuard();
        ResponseChangeListenerRegistry.register(guard);
        // Every call on this proxy returns null. The outcome therefore depends only on the
        // listener's veto, not on a container.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null;
                    }
                });
        try {
            new ResponseWrapper(response, false).addCookie(new Cookie("blocked", "1"));
            // Reached only if addCookie returned without a veto.
            fail("cookie not vetoed");
        } catch (ResponseChangeVetoedException expected) {
        } finally {
            ResponseChangeListenerRegistry.unregister(guard);
        }
    }
}
