/*
 * Holds one HTTP call's verb, URI, entity, headers, query parameters, load balancer key and
 * override config, and defaults the verb to GET. A Builder fills a private draft instance, and
 * build() returns a copy of that draft, so later builder calls do not change requests already
 * built. replaceUri makes another copy with only the URI changed. Each copy takes the field
 * references as they are, so the header and query parameter maps are the same objects as in the
 * source and are not duplicated.
 */
package com.netflix.niws.client.http;

import java.net.URI;

import javax.ws.rs.core.MultivaluedMap;

import com.netflix.client.ClientRequest;
import com.netflix.client.config.IClientConfig;

/**
 * An HTTP request of a client call: verb, URI, headers, query parameters and entity.
 */
public class HttpClientRequest extends ClientRequest {

    public enum Verb {
        GET, PUT, POST, DELETE, OPTIONS, HEAD
    }

    private Verb verb = Verb.GET;
    private MultivaluedMap<String, String> headers;
    private MultivaluedMap<String, String> queryParams;

    private HttpClientRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Verb getVerb() {
        return verb;
    }

    public MultivaluedMap<String, String> getHeaders() {
        return headers;
    }

    public MultivaluedMap<String, String> getQueryParams() {
        return queryParams;
    }

    /**
     * A copy of this request to another URI.
     */
    public HttpClientRequest replaceUri(URI newURI) {
        // Copying leaves this request unchanged, so any other holder of the request still sees the
        // old URI.
        HttpClientRequest r = copy();
        r.uri = newURI;
        return r;
    }

    /**
     * A shallow copy: the entity and both maps are shared with the source, so changing a map's
     * contents through one request shows in the other.
     */
    private HttpClientRequest copy() {
        HttpClientRequest r = new HttpClientRequest();
        r.uri = uri;
        r.entity = entity;
        r.loadBalancerKey = loadBalancerKey;
        r.overrideConfig = overrideConfig;
        r.verb = verb;
        r.headers = headers;
        r.queryParams = queryParams;
        return r;
    }

    public static class Builder {
        /**
         * The builder's own draft: each setter writes into it, and it is never handed out
         * directly.
         */
        private final HttpClientRequest request = new HttpClientRequest();

        public Builder setUri(URI uri) {
            request.uri = uri;
            return this;
        }

        public Builder setEntity(Object entity) {
            request.entity = entity;
            return this;
        }

        public Builder setHeaders(MultivaluedMap<String, String> headers) {
            request.headers = headers;
            return this;
        }

        public Builder setQueryParams(MultivaluedMap<String, String> queryParams) {
            request.queryParams = queryParams;
            return this;
        }

        public Builder setLoadBalancerKey(Object loadBalancerKey) {
            request.loadBalancerKey = loadBalancerKey;
            return this;
        }

        public Builder setOverrideConfig(IClientConfig overrideConfig) {
            request.overrideConfig = overrideConfig;
            return this;
        }

        public Builder setVerb(Verb verb) {
            request.verb = verb;
            return this;
        }

        public HttpClientRequest build() {
            // Returning a copy keeps the draft private; calling build twice gives two separate
            // requests with the same field values.
            return request.copy();
        }
    }
}
