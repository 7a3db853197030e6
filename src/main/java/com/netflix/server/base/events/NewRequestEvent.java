/*
 * Event payload built for a new request, carrying the servlet request, its RequestContext and a
 * view of its headers. The header view is a Map whose only working operation is get, which reads
 * the named header from the request on every call instead of copying the headers up front. Every
 * other Map method throws UnsupportedOperationException, so code that iterates, sizes, checks or
 * writes the map fails.
 */
package com.netflix.server.base.events;

import com.google.common.base.Preconditions;
import com.netflix.server.context.RequestContext;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class NewRequestEvent {
    /**
     * request and headers are transient while context is not, so serialization that honours
     * transient keeps only the context.
     */
    private final transient HttpServletRequest request;
    private final RequestContext context;
    private final transient GetOnlyMap headers;

    public NewRequestEvent(HttpServletRequest request, RequestContext context) {
        this.request = request;
        this.context = context;
        // The anonymous supplier captures the constructor's request parameter, so the map stays
        // tied to this request.
        this.headers = new GetOnlyMap(new GetOnlyMap.GetValueSupplier() {
            @Override
            public String getValue(String key) {
                return request.getHeader(key);
            }
        });
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public RequestContext getContext() {
        return context;
    }

    /**
     * Callers must use only get() on this map; any other call throws.
     */
    public Map<String, Object> getHeaders() {
        return headers;
    }

    private static class GetOnlyMap implements Map<String, Object> {

        private GetValueSupplier getValueSupplier;

        private GetOnlyMap(GetValueSupplier getValueSupplier) {
            this.getValueSupplier = getValueSupplier;
        }

        @Override
        public int size() {
            throw new UnsupportedOperationException("Only get is supported by this map.");
        }

        @Override
        public boolean isEmpty() {
            throw new UnsupportedOperationException("Only get is supported by this map.");
        }

        @Override
        public boolean containsKey(Object key) {
            throw new UnsupportedOperationException("Only get is supported by this map.");
        }

        @Override
        public boolean containsValue(Object value) {
            throw new UnsupportedOperationException("Only get is supported by this map.");
        }

        @Override
        public Object get(Object key) {
            // A null key throws NullPointerException. Any other key is turned into a string, so an
            // Integer 5 looks up the header "5". The result is whatever getHeader returns, which
            // is null for a header the request lacks.
            Preconditions.checkNotNull(key);
            return getValueSupplier.getValue(String.valueOf(key));
        }

        @Override
        public Object put(String key, Object value) {
            throw new UnsupportedOperationException("Only get is supported by this map.");
        }

        @Override
        public Object remove(Object key) {
            throw new UnsupportedOperationException("Only get is supported by this map.");
        }

        @Override
        public void putAll(Map<? extends String, ? extends Object> m) {
            throw new UnsupportedOperationException("Only get is supported by this map.");
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException("Only get is supported by this map.");
        }

        @Override
        public Set<String> keySet() {
            throw new UnsupportedOperationException("Only get is supported by this map.");
        }

        @Override
        public Collection<Object> values() {
            throw new UnsupportedOperationException("Only get is supported by this map.");
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            throw new UnsupportedOperationException("Only get is supported by this map.");
        }

        /**
         * Single-method hook through which the map reads values without depending on the servlet
         * API.
         */
        private interface GetValueSupplier {
            String getValue(String key);
        }
    }
}
