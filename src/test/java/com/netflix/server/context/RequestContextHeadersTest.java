/*
 * Tests how RequestContext travels between services in HTTP headers. A context built from one
 * request is turned into headers by outgoingHeaders, then rebuilt on the receiving side from a
 * proxy request that serves only those headers and parameters. Cart with CartSerializer is a
 * custom sub-context that the receiver decodes by serializer class name. Other tests cover
 * bidirectional contexts sent back in response headers and merged, the IP address family, and
 * unreadable sub-contexts. The @After method unbinds CurrentRequestContext because the first test
 * binds it on the test thread.
 */
package com.netflix.server.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

import com.netflix.lang.ContextCallable;
import com.netflix.type.NFCountry;
import com.netflix.type.VCountry;

public class RequestContextHeadersTest {

    /** A sub-context whose serializer is found by class name on the receiving side. */
    public static class Cart implements MergeableContext {
        /**
         * Merging and equality use only this item-to-count map.
         */
        final Map<String, Integer> items = new HashMap<String, Integer>();

        Cart with(String item, int count) {
            items.put(item, count);
            return this;
        }

        @Override
        public void merge(MergeableContext other) {
            // Counts from the other cart replace counts for the same item, and new items are
            // added. For example, {dvd:1} merged with {bluray:3} gives {dvd:1, bluray:3}. The cast
            // assumes the other context is a Cart.
            items.putAll(((Cart) other).items);
        }

        @Override
        public boolean equals(Object o) {
            // Equality by contents lets the tests compare a decoded cart with a freshly built one.
            return o instanceof Cart && items.equals(((Cart) o).items);
        }

        @Override
        public int hashCode() {
            return items.hashCode();
        }
    }

    public static class CartSerializer implements DirectionAwareContextSerializer<Cart> {
        @Override
        public String serialize(Cart cart) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Integer> e : cart.items.entrySet()) {
                // Writes "item:count" pairs joined by commas, in map order. For example, {dvd:2}
                // becomes "dvd:2".
                sb.append(sb.length() == 0 ? "" : ",").append(e.getKey()).append(':').append(e.getValue());
            }
            return sb.toString();
        }

        @Override
        public Cart deserialize(String serialized, int version) throws ContextSerializationException {
            // Only version 2 is readable. The "old" header in the last test carries version 1 and
            // so fails when read.
            if (version != getVersion()) {
                throw new ContextSerializationException("version " + version);
            }
            Cart cart = new Cart();
            // Reverses serialize: "dvd:2" splits into "dvd" and 2.
            for (String item : serialized.split(",")) {
                String[] kv = item.split(":");
                cart.with(kv[0], Integer.parseInt(kv[1]));
            }
            return cart;
        }

        @Override
        public String serialize(Cart cart, Direction direction) {
            // The direction is ignored, so both directions use the same text.
            return serialize(cart);
        }

        @Override
        public Cart deserialize(String serialized, int version, Direction direction) throws ContextSerializationException {
            return deserialize(serialized, version);
        }

        @Override
        public int getVersion() {
            return 2;
        }
    }

    /**
     * getHeader and getParameter read from the maps. getHeaders yields the single mapped value, or
     * an empty enumeration when there is none. Every other method returns null.
     */
    private static HttpServletRequest request(final Map<String, String> headers, final Map<String, String> params) {
        return (HttpServletRequest) Proxy.newProxyInstance(RequestContextHeadersTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if ("getHeader".equals(name)) {
                            return headers.get(args[0]);
                        } else if ("getHeaders".equals(name)) {
                            String value = headers.get(args[0]);
                            return Collections.enumeration(value == null
                                    ? Collections.<String>emptyList() : Collections.singletonList(value));
                        } else if ("getParameter".equals(name)) {
                            return params.get(args[0]);
                        }
                        return null;
                    }
                });
    }

    /** The headers a client sends downstream for the current request context. */
    private static Map<String, String> outgoingHeaders(RequestContext ctx) throws ContextSerializationException {
        // Copies the context's map so the caller-app header can be added without changing the
        // context itself.
        Map<String, String> headers = new HashMap<String, String>(ctx.getSerializedContexts());
        headers.put(RequestContext.HTTP_CONTEXT_HEADER, ctx.externalize());
        return headers;
    }

    @After
    public void clear() {
        CurrentRequestContext.set(null);
    }

    @Test
    public void requestContextTravelsInHeadersToTheNextServiceAndIntoItsTasks() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // On a top-level request, the UUID parameter supplies the request id.
        params.put(RequestContext.UUID_PARAM_NAME, "req-42");
        RequestContext top = new RequestContext(request(new HashMap<String, String>(), params));
        assertTrue(top.isToplevel());
        assertEquals("req-42", top.getRequestId());
        // The receiver does not get this name. It takes its app name from the caller-app header,
        // which holds "edge".
        top.setAppName("api & co");
        top.setDeviceCountry(VCountry.CAN);
        // Only the first locale, "fr-CA", is asserted on the receiving side.
        top.setLocaleList("fr-CA,en-CA");
        top.put("abTest", "7");
        top.addContext("cart", new Cart().with("dvd", 2), new CartSerializer());
        // Added without a serializer. The ';' and '=' in the text check that such characters
        // survive the headers.
        top.addContext("note", "plain text; with=signs");

        Map<String, String> headers = outgoingHeaders(top);
        headers.put(RequestContext.NIWS_CALLER_APP_ID_HEADER, "edge");
        RequestContext received = new RequestContext(request(headers, Collections.<String, String>emptyMap()));
        // A context rebuilt from headers is not top-level.
        assertFalse(received.isToplevel());
        assertEquals("req-42", received.getRequestId());
        assertEquals("edge", received.getAppName());
        assertEquals(NFCountry.CA, received.getCountry());
        assertEquals("fr-CA", received.getLocale());
        assertEquals("7", received.get("abTest"));
        assertEquals(new Cart().with("dvd", 2), received.getContext("cart"));
        assertEquals("plain text; with=signs", received.getContext("note"));
        // A name that was never sent reads as null rather than throwing.
        assertNull(received.getContext("absent"));

        CurrentRequestContext.set(received);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            // The pool thread has no context bound. The request id reaches it only because
            // ContextCallable carries the submitting thread's context.
            String inTask = pool.submit(new ContextCallable<String>(new Callable<String>() {
                @Override
                public String call() {
                    return CurrentRequestContext.get().getRequestId();
                }
            })).get();
            assertEquals("req-42", inTask);
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void bidirectionalContextChangedDownstreamComesBackAndIsMerged() throws Exception {
        RequestContext caller = new RequestContext(request(new HashMap<String, String>(), new HashMap<String, String>()));
        caller.addContext("cart", new Cart().with("dvd", 1), new CartSerializer());
        caller.addContext("note", "one-way");

        RequestContext callee = new RequestContext(request(outgoingHeaders(caller), new HashMap<String, String>()));
        // A freshly received context reports no changes to send back.
        assertTrue(callee.getModifiedBidirectionalContexts().isEmpty());
        callee.addContext("cart", new Cart().with("bluray", 3), new CartSerializer());
        Map<String, String> responseHeaders = callee.getModifiedBidirectionalContexts();
        // Only the cart was changed, and it yields two response headers.
        assertEquals(2, responseHeaders.size());

        caller.consumeBidirectionalContextsFromResponse(responseHeaders);
        // The callee's {bluray:3} is merged into the caller's {dvd:1}, so the caller ends with
        // both items.
        assertEquals(new Cart().with("dvd", 1).with("bluray", 3), caller.getContext("cart"));
        // The caller passes the change on to its own caller.
        assertEquals(responseHeaders.keySet(), caller.getModifiedBidirectionalContexts().keySet());
        // The plain note is one-way and is untouched by the merge.
        assertEquals("one-way", caller.getContext("note"));
    }

    @Test
    public void deviceIpAddrFamilyTravelsInTheHeaderAndChangesOnTheReceivedContext() throws Exception {
        RequestContext top = new RequestContext(request(new HashMap<String, String>(), new HashMap<String, String>()));
        top.setDeviceIpAddrFamily(RequestContext.IpAddrFamily.IPv6);
        RequestContext received = new RequestContext(request(outgoingHeaders(top), new HashMap<String, String>()));
        assertEquals(RequestContext.IpAddrFamily.IPv6, received.getDeviceIpAddrFamily());
        received.setDeviceIpAddrFamily(RequestContext.IpAddrFamily.IPv4);
        // Rebuilding from the received context's externalized string shows that the change to IPv4
        // is carried in that string.
        assertEquals(RequestContext.IpAddrFamily.IPv4, new RequestContext(received.externalize()).getDeviceIpAddrFamily());
    }

    @Test
    public void unreadableSubContextsFailOnReadOrAreDropped() throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        // All three names are listed, so the receiver tries to read each one.
        headers.put(RequestContext.ADDN_CONTEXTS_NAMES_HEADER, "ghost,broken,old");
        // Names a serializer class that does not exist, so reading the context throws.
        headers.put(RequestContext.ADDN_CONTEXTS_HEADER_NAME_PREFIX + "ghost", "1;u;no.such.Serializer;x");
        headers.put(RequestContext.ADDN_CONTEXTS_HEADER_NAME_PREFIX + "broken", "not in the form");
        headers.put(RequestContext.ADDN_CONTEXTS_HEADER_NAME_PREFIX + "old",
                "1;b;" + CartSerializer.class.getName() + ";dvd%3A1");
        RequestContext ctx = new RequestContext(request(headers, new HashMap<String, String>()));
        // The malformed entry does not stop construction and reads back as null.
        assertNull(ctx.getContext("broken"));
        for (String name : new String[] {"ghost", "old"}) {
            try {
                ctx.getContext(name);
                fail(name);
            } catch (ContextSerializationException expected) {
            }
        }
    }
}
