/*
 * Checks three things about ThreadSafeClient, driven by a handler that answers each request with
 * "GET " and its URI as plain text: it copies its own properties into each request, it stores
 * itself under the Client class name in both the request and response properties, and it hands
 * back the same property map on every call.
 */
package com.sun.jersey.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.core.MediaType;

import org.junit.Test;

import com.sun.jersey.core.header.InBoundHeaders;

public class ThreadSafeClientTest {

    @Test
    public void requestsCarryTheClientPropertiesAndResponsesTheClient() throws Exception {
        final List<Map<String, Object>> seen = new CopyOnWriteArrayList<Map<String, Object>>();
        // The handler is created before the client exists, so it reaches the client's message body
        // workers through this one-element array, which is filled right after construction;
        // getEntity later reads the response body with those workers.
        final ThreadSafeClient[] holder = new ThreadSafeClient[1];
        ThreadSafeClient client = new ThreadSafeClient(new ClientHandler() {
            public ClientResponse handle(ClientRequest request) {
                seen.add(request.getProperties());
                InBoundHeaders headers = new InBoundHeaders();
                headers.putSingle("Content-Type", MediaType.TEXT_PLAIN);
                return new ClientResponse(200, headers, new ByteArrayInputStream(("GET " + request.getURI()).getBytes()),
                        holder[0].getMessageBodyWorkers());
            }
        });
        holder[0] = client;
        client.getProperties().put("niws.test", "on");

        // No server is contacted at this address: the handler builds every response itself.
        ClientResponse response = client.resource("http://127.0.0.1:1/a").get(ClientResponse.class);
        assertEquals("GET http://127.0.0.1:1/a", response.getEntity(String.class));
        assertSame(client, response.getProperties().get(Client.class.getName()));
        assertEquals("on", seen.get(0).get("niws.test"));
        assertSame(client, seen.get(0).get(Client.class.getName()));
        assertSame(client.getProperties(), client.getProperties());
    }
}
