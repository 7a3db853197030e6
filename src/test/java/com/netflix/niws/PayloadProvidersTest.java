/*
 * Starts one loopback Jersey server with three sample resources and the two NIWS providers. It
 * builds a Jersey client with the same two providers, so bodies are decoded by the same converters
 * that encoded them. One test covers the XStream XML and JSON paths and a converter chosen only by
 * response header. The other posts and re-reads a protobuf profile.
 */
package com.netflix.niws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.ws.rs.core.MediaType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.netflix.niws.sample.NIWSSampleResource;
import com.netflix.niws.sample.ProtoBufResource;
import com.netflix.niws.sample.SampleObject;
import com.netflix.niws.sample.SimpleResource;
import com.netflix.niws.sample.UserProfileHolder.UserProfileProto;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.config.DefaultClientConfig;

/**
 * The sample resources served with the NIWS providers and read back by a client with the same
 * providers: the converter named by annotation travels in the converter header.
 */
public class PayloadProvidersTest {

    /**
     * Shared by both tests; started once before them and stopped once after them.
     */
    private static LoopbackServer server;
    private static Client client;

    @BeforeClass
    public static void start() throws Exception {
        server = new LoopbackServer(SimpleResource.class, NIWSSampleResource.class, ProtoBufResource.class,
                NIWSProvider.class, NIWSProtoBufProvider.class);
        // Without these provider classes the client could not read the converter header or
        // protobuf bodies.
        DefaultClientConfig cc = new DefaultClientConfig(NIWSProvider.class, NIWSProtoBufProvider.class);
        client = Client.create(cc);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void xstreamXmlAndJsonByAnnotationAndHeader() {
        ClientResponse xml = client.resource(server.getBaseUrl() + "/sampleobject").accept(MediaType.APPLICATION_XML).get(ClientResponse.class);
        assertEquals(200, xml.getStatus());
        // The response header carries the fully qualified class name of the converter that wrote
        // the body.
        assertEquals("com.netflix.niws.XStreamPayloadConverter", xml.getHeaders().getFirst(NIWSProvider.PAYLOAD_CONVERTER_HEADER));
        SampleObject so = xml.getEntity(SampleObject.class);
        assertEquals("My Sample Object (Fresh)", so.getName());
        assertEquals(2, so.getSampleObjectItems().size());

        // The JSON path differs from the XML path and ends in a slash, so a second resource serves
        // the same object.
        ClientResponse json = client.resource(server.getBaseUrl() + "/jaxrs/sampleobject/").accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
        assertEquals(200, json.getStatus());
        assertEquals(MediaType.APPLICATION_JSON_TYPE, json.getType());
        assertEquals(2, json.getEntity(SampleObject.class).getSampleObjectItems().size());

        // a plain XML string, with the converter named only by the header the resource sets
        ClientResponse custom = client.resource(server.getBaseUrl() + "/jaxrs/sampleobject/_testResponseWithCustomPayloadConverter").get(ClientResponse.class);
        // No Accept type is given here, so decoding rests on the header the resource sets.
        assertTrue(custom.getEntity(SampleObject.class).getSampleObjectItems().size() > 0);
    }

    @Test
    public void protobufRoundTrip() {
        // A GET before any post returns the default profile, id 1 "jordan".
        UserProfileProto upp = client.resource(server.getBaseUrl() + "/protobuf").accept("application/x-protobuf").get(UserProfileProto.class);
        assertEquals(1, upp.getId());
        assertEquals("jordan", upp.getFirstName());

        // a posted profile is the one read back, not reset to the default by the next request
        UserProfileProto posted = UserProfileProto.newBuilder().setId(2).setFirstName("alex").setLastName("posted").build();
        // A successful POST returns 204, a response with no body.
        assertEquals(204, client.resource(server.getBaseUrl() + "/protobuf").type("application/x-protobuf").post(ClientResponse.class, posted).getStatus());
        // Protobuf messages compare equal by field values, so the whole posted profile must come
        // back unchanged.
        assertEquals(posted, client.resource(server.getBaseUrl() + "/protobuf").accept("application/x-protobuf").get(UserProfileProto.class));
    }
}
