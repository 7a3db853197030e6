/*
 * Runs Jersey client requests on an Apache HttpClient 3 instance. handle turns the request's
 * method name into an HttpClient method and applies the cookie, read timeout and redirect
 * properties. It then attaches the entity, copies the headers, executes the method and wraps the
 * result in a response. The response's entity stream and releaseResources both give the method's
 * connection back. If any step inside the try fails, the connection is released before the error
 * is rethrown as a ClientHandlerException.
 */
package com.netflix.niws.client.jerseyimpl;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.ws.rs.HttpMethod;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.OptionsMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.RequestWriter;
import com.sun.jersey.api.client.TerminatingClientHandler;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.client.apache.config.ApacheHttpClientConfig;
import com.sun.jersey.core.header.InBoundHeaders;

/**
 * Runs Jersey client requests on Apache HttpClient 3. The response holds its connection until
 * it is read to the end or {@link BaseClientResponse#releaseResources()} is called.
 */
public final class ApacheHttpClientHandler extends TerminatingClientHandler {

    /**
     * DELETE with a body, which HttpClient 3's DeleteMethod cannot send.
     */
    private static final class DeleteWithBodyMethod extends EntityEnclosingMethod {
        DeleteWithBodyMethod(String uri) {
            super(uri);
        }

        /**
         * Reports DELETE as the request verb, so the entity enclosing machinery sends a body on a
         * DELETE request line.
         */
        @Override
        public String getName() {
            return HttpMethod.DELETE;
        }
    }

    /**
     * The shared HttpClient that executes every request this handler runs.
     */
    private final HttpClient client;

    public ApacheHttpClientHandler(HttpClient client) {
        this.client = client;
    }

    public HttpClient getHttpClient() {
        return client;
    }

    @Override
    public ClientResponse handle(ClientRequest cr) throws ClientHandlerException {
        final org.apache.commons.httpclient.HttpMethod method = getHttpMethod(cr);
        // Lets HttpClient answer authentication challenges with the credentials configured on the
        // client.
        method.setDoAuthentication(true);
        // Cookies are ignored unless the handle cookies property is exactly true; an absent
        // property counts as false.
        if (!getPropertyAsFeature(cr.getProperties(), ApacheHttpClientConfig.PROPERTY_HANDLE_COOKIES)) {
            method.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES);
        }
        Integer readTimeout = (Integer) cr.getProperties().get(ClientConfig.PROPERTY_READ_TIMEOUT);
        // Without the property the HttpClient's own socket timeout is left in force.
        if (readTimeout != null) {
            method.getParams().setSoTimeout(readTimeout);
        }
        try {
            if (method instanceof EntityEnclosingMethod) {
                EntityEnclosingMethod entMethod = (EntityEnclosingMethod) method;
                Object entity = cr.getEntity();
                if (entity != null) {
                    // The Transfer-Encoding header is taken out before writeOutBoundHeaders copies
                    // headers further down. Chunking is instead requested through
                    // setContentChunked, so HttpClient frames the body itself and no second copy
                    // of the header is sent.
                    boolean chunked = "chunked".equals(cr.getHeaders().getFirst("Transfer-Encoding"));
                    if (chunked) {
                        cr.getHeaders().remove("Transfer-Encoding");
                    }
                    // An InputStream entity is streamed as it is read, while any other type is
                    // first serialized by the message body writers into memory.
                    if (entity instanceof InputStream) {
                        entMethod.setRequestEntity(new InputStreamRequestEntity((InputStream) entity));
                    } else {
                        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        // The size callback is ignored because the byte array entity knows its own
                        // length once serialization ends.
                        writeRequestEntity(cr, new RequestWriter.RequestEntityWriterListener() {
                            @Override
                            public void onRequestEntitySize(long size) {
                            }

                            @Override
                            public OutputStream onGetOutputStream() {
                                return bout;
                            }
                        });
                        entMethod.setRequestEntity(new ByteArrayRequestEntity(bout.toByteArray()));
                    }
                    entMethod.setContentChunked(chunked);
                }
            } else {
                // Only methods without a body get the redirect setting, which is false when the
                // property is absent.
                method.setFollowRedirects(getPropertyAsFeature(cr.getProperties(), ClientConfig.PROPERTY_FOLLOW_REDIRECTS));
            }
            writeOutBoundHeaders(cr, method);
            // The connection stays held after this call, because the body is read later through
            // the response's stream.
            client.executeMethod(method);
            return new HttpClientResponse(method);
        } catch (Exception e) {
            // Frees the connection here because no response object exists yet to free it later.
            method.releaseConnection();
            throw new ClientHandlerException(e);
        }
    }

    private boolean getPropertyAsFeature(Map<String, Object> properties, String name) {
        // An absent property reads as false.
        Boolean v = (Boolean) properties.get(name);
        return (v != null) ? v : false;
    }

    /**
     * Matches the method name with case sensitive equals, so "get" is rejected. The exception is
     * thrown before handle's try block, so no connection has been taken.
     */
    private org.apache.commons.httpclient.HttpMethod getHttpMethod(ClientRequest cr) {
        String strMethod = cr.getMethod();
        String uri = cr.getURI().toString();
        if (strMethod.equals(HttpMethod.GET)) {
            return new GetMethod(uri);
        } else if (strMethod.equals(HttpMethod.POST)) {
            return new PostMethod(uri);
        } else if (strMethod.equals(HttpMethod.PUT)) {
            return new PutMethod(uri);
        } else if (strMethod.equals(HttpMethod.DELETE)) {
            // A DELETE whose request has an entity uses the body-carrying variant; otherwise the
            // plain DeleteMethod is used.
            return cr.getEntity() == null ? new DeleteMethod(uri) : new DeleteWithBodyMethod(uri);
        } else if (strMethod.equals(HttpMethod.HEAD)) {
            return new HeadMethod(uri);
        } else if (strMethod.equals(HttpMethod.OPTIONS)) {
            return new OptionsMethod(uri);
        } else {
            throw new ClientHandlerException("Method " + strMethod + " is not supported.");
        }
    }

    /**
     * Joins each header's values with commas into one header line; for example, Accept with values
     * text/plain and text/html becomes "text/plain,text/html". setRequestHeader replaces any
     * earlier header of the same name.
     */
    private void writeOutBoundHeaders(ClientRequest cr, org.apache.commons.httpclient.HttpMethod method) {
        for (Map.Entry<String, List<Object>> e : cr.getHeaders().entrySet()) {
            StringBuilder b = new StringBuilder();
            for (Object v : e.getValue()) {
                if (b.length() > 0) {
                    b.append(',');
                }
                b.append(ClientRequest.getHeaderValue(v));
            }
            method.setRequestHeader(e.getKey(), b.toString());
        }
    }

    /**
     * Copies each response header in the order HttpClient returns them, keeping repeated names as
     * separate values.
     */
    private static InBoundHeaders getInBoundHeaders(org.apache.commons.httpclient.HttpMethod method) {
        InBoundHeaders headers = new InBoundHeaders();
        for (Header header : method.getResponseHeaders()) {
            headers.add(header.getName(), header.getValue());
        }
        return headers;
    }

    /**
     * Ties closing the body stream to giving back the method's connection.
     */
    private static final class HttpClientResponseInputStream extends FilterInputStream {
        private final org.apache.commons.httpclient.HttpMethod method;

        HttpClientResponseInputStream(org.apache.commons.httpclient.HttpMethod method) throws IOException {
            super(method.getResponseBodyAsStream());
            this.method = method;
        }

        @Override
        public void close() throws IOException {
            try {
                // The wrapped stream is null when the method gave no body stream, so only a
                // present stream is closed.
                if (in != null) {
                    super.close();
                }
            } finally {
                // Runs even if closing the stream throws, so the connection is still given back.
                method.releaseConnection();
            }
        }
    }

    private final class HttpClientResponse extends BaseClientResponse {
        private final org.apache.commons.httpclient.HttpMethod method;

        HttpClientResponse(org.apache.commons.httpclient.HttpMethod method) throws IOException {
            // The status, headers and body stream are all taken from the method, which has already
            // been executed.
            super(method.getStatusCode(), getInBoundHeaders(method), new HttpClientResponseInputStream(method), getMessageBodyWorkers());
            this.method = method;
        }

        @Override
        public boolean hasEntity() {
            try {
                // Reports no entity when there is no body stream or reading it fails, and
                // otherwise defers to Jersey's check.
                return method.getResponseBodyAsStream() != null && super.hasEntity();
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public void releaseResources() {
            // Gives the connection back directly, without closing the body stream first.
            method.releaseConnection();
        }
    }
}
