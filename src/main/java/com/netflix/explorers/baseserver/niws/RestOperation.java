/*
 * Builds one REST call fluently and runs it through a RestClient. Each with* method changes this
 * object and returns it, so calls chain. call() hands every collected part to client.execute and
 * wraps the result in a RestResponse, which the caller must release. Headers, parameters and the
 * config override stay null until first set, and execute receives null for any part that was never
 * set.
 */
package com.netflix.explorers.baseserver.niws;

import com.netflix.niws.client.NFMultivaluedMap;
import com.netflix.niws.client.NiwsClientConfig;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.RestClientFactory;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Represents a REST operation.
 */
public class RestOperation implements Callable<RestResponse> {

    private RestClient.Verb verb;
    /**
     * Set to the factory's default client at construction; withClient replaces it.
     */
    private RestClient client = RestClientFactory.getDefaultRestClient();
    private URI uri;
    private NFMultivaluedMap<String, String> headers;
    private NFMultivaluedMap<String, String> params;
    /**
     * Stays null unless a config property is set, so by default execute gets no per-call override.
     */
    private NiwsClientConfig overriddenClientConfig;
    private Object requestEntity;

    public RestOperation(RestClient.Verb verb) {
        this.verb = verb;
    }

    public RestOperation withClient(RestClient client) {
        this.client = client;
        return this;
    }

    public RestOperation withUrl(URI uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Parses with java.net.URI, so a malformed string throws URISyntaxException here rather than
     * at call time.
     */
    public RestOperation withUrl(String uri) throws Exception {
        this.uri = new URI(uri);
        return this;
    }

    /**
     * The raw cast lets an Object value go into the String-typed map. withHeader calls add while
     * withHeaders calls putSingle, so a repeated name can behave differently: in MultivaluedMap
     * terms add appends and putSingle replaces.
     */
    public RestOperation withHeader(String name, Object value) {
        if (this.headers == null) {
            this.headers = new NFMultivaluedMap<String, String>();
        }
        ((NFMultivaluedMap) this.headers).add(name, value);
        return this;
    }

    public RestOperation withHeaders(Map<String, Object> map) {
        if (this.headers == null) {
            this.headers = new NFMultivaluedMap<String, String>();
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            ((NFMultivaluedMap) this.headers).putSingle(entry.getKey(), entry.getValue());
        }
        return this;
    }

    /**
     * Follows the header methods: withParam calls add, and withParams puts a single value per key.
     */
    public RestOperation withParam(String name, Object value) {
        if (this.params == null) {
            this.params = new NFMultivaluedMap<String, String>();
        }
        
        ((NFMultivaluedMap) this.params).add(name, value);
        return this;
    }

    public RestOperation withParams(Map<String, Object> map) {
        if (this.params == null) {
            this.params = new NFMultivaluedMap<String, String>();
        }
        
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            ((NFMultivaluedMap) this.params).putSingle(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public RestOperation withRequestEntity(Object entity) {
        this.requestEntity = entity;
        return this;
    }

    public RestOperation withConfigProperty(String name, Object value) {
        if (this.overriddenClientConfig == null) {
            this.overriddenClientConfig = new NiwsClientConfig();
        }
        this.overriddenClientConfig.setProperty(name, value);
        return this;
    }

    public RestOperation withConfigProperty(NiwsClientConfig.NiwsClientConfigKey name, Object value) {
        if (this.overriddenClientConfig == null) {
            this.overriddenClientConfig = new NiwsClientConfig();
        }
        this.overriddenClientConfig.setProperty(name, value);
        return this;
    }

    @Override
    public RestResponse call() throws Exception {
        return new RestResponse(this.client.execute(this.verb, this.uri,
                this.headers, this.params, this.overriddenClientConfig, this.requestEntity, null));
    }

    /**
     * Executes the operation and returns the response. The caller must
     * release it with {@link RestResponse#release} (the as* methods do so).
     */
    public RestResponse callAndGetResponse() throws Exception {
        return this.call();
    }
    
    /**
     * Releases the response at once without reading it, for calls whose result is not needed.
     */
    public void callAndDiscardResponse() throws Exception {
        this.call().release();
    }
}
