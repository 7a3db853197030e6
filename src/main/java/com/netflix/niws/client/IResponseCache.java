/*
 * Defines a cache of responses keyed by request URI, query parameters and headers. Entries are
 * ICachedClientResponse objects built from a server response and its entity bytes through
 * createCachedResponse.
 */
package com.netflix.niws.client;

import java.net.URI;

import javax.ws.rs.core.MultivaluedMap;

import com.google.common.base.Objects;

/**
 * The cache of a client's responses, keyed by the request's URI, query parameters and headers.
 */
public interface IResponseCache {

    ICachedClientResponse get(Key key);

    void put(Key key, ICachedClientResponse response);

    void delete(Key key);

    ICachedClientResponse createCachedResponse(NFClientResponse serverResponse, byte[] entityBuffer);

    int size();

    /**
     * Two keys are equal only when URI, parameters and headers are all equal, with null equal to
     * null, so a request that differs in a single header value maps to a different entry. hashCode
     * uses the same three fields. The maps are held as given, so they must not change while the
     * key is in use.
     */
    public static class Key {
        private final URI uri;
        private final MultivaluedMap<String, String> params;
        private final MultivaluedMap<String, String> headers;

        public Key(URI uri, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers) {
            this.uri = uri;
            this.params = params;
            this.headers = headers;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Key)) {
                return false;
            }
            Key other = (Key) obj;
            return Objects.equal(uri, other.uri) && Objects.equal(params, other.params) && Objects.equal(headers, other.headers);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(uri, params, headers);
        }

        @Override
        public String toString() {
            return "Key[uri=" + uri + ", params=" + params + ", headers=" + headers + "]";
        }
    }
}
