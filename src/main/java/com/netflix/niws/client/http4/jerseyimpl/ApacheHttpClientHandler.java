/*
 * Executes a Jersey ClientRequest through an Apache HttpClient 4 instance and wraps the reply as a
 * Jersey ClientResponse. handle maps the request method to an HttpUriRequest and sets per-request
 * parameters (authentication, cookie policy, virtual host, read timeout). It then copies the
 * outbound headers, attaches the body for methods that carry one, executes, and wraps the
 * HttpResponse in HttpClientResponse. That wrapper takes its headers from getInBoundHeaders and
 * its body from HttpClientResponseInputStream, and releaseResources later gives the connection
 * back. The HttpClient and rest client are fixed at construction and only read afterwards.
 */
package com.netflix.niws.client.http4.jerseyimpl;

import com.google.common.net.HostAndPort;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.HttpClient4BasedRestClient;
import com.netflix.niws.client.NiwsClientConfig;
import com.netflix.niws.client.NiwsClientConfig.NiwsClientConfigKey;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.jerseyimpl.BaseClientResponse;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.client.apache.config.ApacheHttpClientConfig;
import com.sun.jersey.core.header.InBoundHeaders;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Apache HTTP Client 4 specific implementation to execute Jersey client request.
 */

public final class ApacheHttpClientHandler extends TerminatingClientHandler {
    private static final ILog LOG = LogManager.getLogger(ApacheHttpClientHandler.class);

    /**
     * Shared client that executes every request; getHttpClient exposes it so the Jersey client
     * wrapper can set default connect and socket timeouts on its params.
     */
    private final HttpClient client;

    /**
     * Source of the per-request read timeout applied in handle.
     */
    private final HttpClient4BasedRestClient restClient;

    
    public ApacheHttpClientHandler(HttpClient client, HttpClient4BasedRestClient restClient) {
        this.client = client;
        this.restClient = restClient;
    }

    /**
     * Get the Apache HTTP Client that will be used to process the request.
     *
     * @return the Apache HTTP Client.
     *
     * @see org.apache.http.client.HttpClient
     */
    public HttpClient getHttpClient() {
        return client;
    }
    
    /**
     * Steps run in a fixed order: parameters are set on the method first, then headers are copied,
     * and only then is Transfer-Encoding cleaned up, so the cleanup can strip the copy already
     * placed on the method. Any exception from execute is wrapped in ClientHandlerException after
     * the method is aborted.
     */
    @Override
    public ClientResponse handle(ClientRequest cr) throws ClientHandlerException {
        HttpUriRequest method = getHttpMethod(cr);

        HttpParams methodParams = method.getParams();

        HttpClientParams.setAuthenticating(methodParams, true);

        // Cookies are ignored unless the request's properties set the handle-cookies feature to
        // Boolean true; a missing property counts as false.
        if (!getPropertyAsFeature(cr.getProperties(), ApacheHttpClientConfig.PROPERTY_HANDLE_COOKIES)) {
            HttpClientParams.setCookiePolicy(methodParams, CookiePolicy.IGNORE_COOKIES);
        }

        NiwsClientConfig overrideConfig = RestClient.getCurrentOverrideConfig();
        
        // Computed from the method, the URI and the override config, which may be null. As a
        // method-level parameter it takes precedence over the client-level socket timeout.
        int readTimeout = restClient.getReadTimeout(cr.getMethod(), cr.getURI(), overrideConfig);

        
        if(overrideConfig != null){
            String overrideHostHeader = (String)overrideConfig.getProperty(NiwsClientConfigKey.OverrideHostHeader);
            if(overrideHostHeader != null){
                // HostAndPort splits host and optional port: svc:8080 gives host svc and port
                // 8080, while plain svc gives port -1, which HttpHost treats as the scheme's
                // default. The virtual host changes the Host header value, not the address
                // connected to.
                HostAndPort hostAndPort = HostAndPort.fromString(overrideHostHeader);
                String host = hostAndPort.getHostText();
                int port = hostAndPort.getPortOrDefault(-1);
                HttpHost httpHost = new HttpHost(host, port);
                method.getParams().setParameter(ClientPNames.VIRTUAL_HOST, httpHost);
            }
        }
        
        HttpConnectionParams.setSoTimeout(methodParams, readTimeout);

        // Headers come from the request metadata and are written before the body is attached.
        writeOutBoundHeaders(cr.getMetadata(), method);

        /*
           Remove the Transfer-Encoding header if it is there; chunking is then
           requested on the entity itself.
         */
        boolean chunkedEncoding = false;
        if (method instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest entMethod = (HttpEntityEnclosingRequest)method;

            // Only the exact value chunked triggers this: the header is removed from the Jersey
            // request and from the method, and chunking is requested on the entity instead,
            // leaving HttpClient to emit the header itself. Any other Transfer-Encoding value is
            // left in place.
            if ("chunked".equals(cr.getHeaders().getFirst("Transfer-Encoding"))) {
                cr.getHeaders().remove("Transfer-Encoding");
                Header[] headers = method.getAllHeaders();
                if (headers != null) {
                    for (Header header : headers) {
                        if (header.getName().equalsIgnoreCase("Transfer-Encoding")) {
                            method.removeHeader(header);
                        }
                    }
                }

                chunkedEncoding = true;
            }

            final Object entity = cr.getEntity();
            if (entity != null) {
                HttpEntity header_entity = null;
                if (entity instanceof InputStream) {
                    // A stream body is passed through unbuffered with length -1, meaning unknown.
                    InputStreamEntity input_ent =new InputStreamEntity((InputStream)entity, -1);
                    if(chunkedEncoding) {
                        input_ent.setChunked(true);
                    }
                    header_entity = input_ent;
                } else {
                    // Any other entity object is serialized by writeRequestEntity into this
                    // in-memory buffer, which the listener hands back as the target stream. The
                    // whole body is therefore held in memory before sending, and the size callback
                    // is not needed.
                    final ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    try {
                        writeRequestEntity(cr,
                                new WriteRequestEntityListener() {
                            @Override
                            public void onRequestEntitySize(long size) throws IOException {
                                // the entity is buffered in memory, so its size is not needed
                            }
                            @Override
                            public OutputStream onGetOutputStream() throws IOException {
                                return bout;
                            }
                        });
                    } catch (IOException ex) {
                        throw new ClientHandlerException(ex);
                    }
                    byte[] content = bout.toByteArray();
                    // Buffered bytes become a chunked stream entity when chunking was requested,
                    // otherwise a ByteArrayEntity whose exact length is known up front.
                    if (chunkedEncoding) {
                        InputStreamEntity input_ent = new InputStreamEntity(new ByteArrayInputStream(content), content.length);
                        input_ent.setChunked(true);
                        header_entity = input_ent;
                    } else {
                        header_entity = new ByteArrayEntity(content);
                    }
                }
                entMethod.setEntity(header_entity);

            }
        } else {
            // Reached only for methods without a body (GET, DELETE, HEAD, OPTIONS); redirects are
            // followed only when the follow-redirects property is Boolean true, and otherwise are
            // switched off on the method.
            HttpClientParams.setRedirecting(methodParams,
                    getPropertyAsFeature(cr.getProperties(), ClientConfig.PROPERTY_FOLLOW_REDIRECTS));
        }

        try {
            // The response is wrapped without reading its body; the caller reads the stream, and
            // releaseResources is what gives the connection back.
            return new HttpClientResponse(client.execute(method));
        } catch (Exception e) {
            // Aborting frees the connection the failed request held. A method type that cannot
            // abort only produces a warning before the original exception is rethrown, wrapped.
            try {
                // Abort under all exceptional conditions
                method.abort();
            } catch (UnsupportedOperationException usoe) {
                LOG.warn("abort() is unsupported by " +
                         method.getClass().getName() + ", in most cases, the request should already " +
                         "have been aborted in DefaultRequestDirector and so " +
                         "this may not be an issue.");
            }
            throw new ClientHandlerException(e);
        }
    }

    /**
     * Treats a missing entry as false; a present value of another type fails with
     * ClassCastException.
     */
    public boolean getPropertyAsFeature(Map<String, Object> properties, String name) {
        Boolean v = (Boolean) properties.get(name);
        return (v != null) ? v : false;
    }

    /**
     * Compares names exactly and case-sensitively; any name other than the six listed, such as
     * PATCH or TRACE, fails with ClientHandlerException before anything is sent.
     */
    private HttpUriRequest getHttpMethod(ClientRequest cr) {
        String strMethod = cr.getMethod();
        String uri = cr.getURI().toString();
        if (strMethod.equals(HttpMethod.GET)) {
            return new HttpGet(uri);
        } else if (strMethod.equals(HttpMethod.POST)) {
            return new HttpPost(uri);
        } else if (strMethod.equals(HttpMethod.PUT)) {
            return new HttpPut(uri);
        } else if (strMethod.equals(HttpMethod.DELETE)) {
            return new HttpDelete(uri);
        } else if (strMethod.equals(HttpMethod.HEAD)) {
            return new HttpHead(uri);
        } else if (strMethod.equals(HttpMethod.OPTIONS)) {
            return new HttpOptions(uri);
        } else {
            throw new ClientHandlerException("Method " + strMethod + " is not supported.");
        }
    }

    /**
     * Sets one header per metadata key, replacing any earlier value under the same name. Multiple
     * values are joined with commas, so values a and b become a,b, and an empty value list yields
     * an empty header value.
     */
    private void writeOutBoundHeaders(MultivaluedMap<String, Object> metadata, HttpRequest method) {
        for (Map.Entry<String, List<Object>> e : metadata.entrySet()) {
            List<Object> vs = e.getValue();
            if (vs.size() == 1) {
                method.setHeader(e.getKey(), headerValueToString(vs.get(0)));
            } else {
                StringBuilder b = new StringBuilder();
                for (Object v : e.getValue()) {
                    if (b.length() > 0) {
                        b.append(',');
                    }
                    b.append(headerValueToString(v));
                }
                method.setHeader(e.getKey(), b.toString());
            }
        }
    }

    /**
     * Groups response headers by name, appending each repeated header's value to the same list in
     * arrival order, so two Set-Cookie headers give a two-element list.
     */
    private InBoundHeaders getInBoundHeaders(HttpResponse httpResponse) {
        InBoundHeaders headers = new InBoundHeaders();
        Header[] respHeaders = httpResponse.getAllHeaders();
        for (Header header : respHeaders) {
            List<String> list = headers.get(header.getName());
            if(list == null){
                list = new ArrayList<String>();
            }
            list.add(header.getValue());
            headers.put(header.getName(), list);
        }

        return headers;
    }

    private static final class HttpClientResponseInputStream extends FilterInputStream {
        HttpClientResponseInputStream(HttpResponse httpResponse) throws IOException {
            // A response without an entity wraps a null stream.
            super((httpResponse.getEntity() == null) ? null : httpResponse.getEntity().getContent());
        }

        @Override
        public void close() throws IOException {
            super.close();
        }
    }

    /**
     * Inner (non-static) class, so the super call can use the handler's getInBoundHeaders and
     * getMessageBodyWorkers.
     */
    private final class HttpClientResponse extends BaseClientResponse {
        private final HttpResponse httpResponse;

        HttpClientResponse(HttpResponse httpResponse) throws IOException {
            super(httpResponse.getStatusLine().getStatusCode(),
                    getInBoundHeaders(httpResponse),
                    new HttpClientResponseInputStream(httpResponse),
                    getMessageBodyWorkers());
            this.httpResponse = httpResponse;
        }

        @Override
        public boolean hasEntity() {
            // Entity presence is read from the Apache response rather than from the wrapped
            // stream.
            return httpResponse.getEntity() != null;
        }

        @Override
        public void releaseResources() {
            try {
                final HttpEntity entity = httpResponse.getEntity();
                // Only a BasicManagedEntity can release its connection here; any other entity, or
                // none, is counted and logged instead.
                if (entity instanceof BasicManagedEntity) {
                    (((BasicManagedEntity) entity)).releaseConnection();
                }
                else {
                    Counter.increment("PLATFORM:NIWS:RESTCLIENT:UnexpectedEntityClass");
                    LOG.warn("Expected Entity of type BasicManagedEntity, but got "
                            + (entity == null ? "null" : entity.getClass().getName())
                            + ", maybe a connection pool is not being used?"
                    );
                }
            }
            catch (final Exception ex) {
                // Release failures are logged and swallowed, so closing a response never throws
                // from here.
                LOG.warn("Unable to release resources associated with Http Response", ex);
            }
        }
    }

}
