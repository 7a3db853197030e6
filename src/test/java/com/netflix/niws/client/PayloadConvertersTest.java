/*
 * Serves ContactListResource on loopback with the NIWS, protobuf and both Avro providers. It reads
 * each format back through a RestClient registered from properties, sending the matching Accept
 * type for each path. A second test skips the server: it writes a contact list through
 * NIWSProvider with the Jackson converter named in the outgoing headers, then reads it back with
 * the same header.
 */
package com.netflix.niws.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.avro.generic.GenericRecord;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.netflix.config.ConfigurationManager;
import com.netflix.niws.IPayload;
import com.netflix.niws.LoopbackServer;
import com.netflix.niws.NIWSAvroGenericProvider;
import com.netflix.niws.NIWSAvroSpecificProvider;
import com.netflix.niws.NIWSProtoBufProvider;
import com.netflix.niws.NIWSProvider;
import com.netflix.niws.sample.AvroContactList;
import com.netflix.niws.sample.ContactList;
import com.netflix.niws.sample.ContactListProto;
import com.netflix.niws.sample.ContactListResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.core.util.StringKeyObjectValueIgnoreCaseMultivaluedMap;

/**
 * The contact lists of ContactListResource, served on loopback in each format, read back through
 * a RestClient by the converter or provider each names.
 */
public class PayloadConvertersTest {

    private static LoopbackServer server;
    private static RestClient rc;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the server starts, so each format is built with two contacts. Two contacts
        // give indices 0 and 1, hence the names ending in 1 checked below.
        ContactListResource.setContacts(2);
        server = new LoopbackServer(ContactListResource.class, NIWSProvider.class, NIWSProtoBufProvider.class,
                NIWSAvroGenericProvider.class, NIWSAvroSpecificProvider.class);
        // The client reads its properties when registered, so this is set first. With no load
        // balancer the helper below must send full URLs.
        ConfigurationManager.getConfigInstance().setProperty("payloadclient.niws.client.InitializeNFLoadBalancer", "false");
        rc = RestClientFactory.registerRestClientUsingProperties("payloadclient");
    }

    @AfterClass
    public static void stop() {
        // The client is shut down before the server it calls.
        RestClientFactory.shutdownRestClient(rc);
        server.stop();
    }

    /**
     * Prefixes every path with the server base URL and "/contacts/". The Accept header names the
     * format wanted.
     */
    private IClientResponse get(String path, String accept) throws NIWSClientException {
        NFMultivaluedMap<String, String> headers = new NFMultivaluedMap<String, String>();
        headers.add("Accept", accept);
        return rc.get(URI.create(server.getBaseUrl() + "/contacts/" + path), headers);
    }

    @Test
    public void namedConvertersAndProviders() throws Exception {
        ContactList javaSerialized = get("javaser", MediaType.APPLICATION_OCTET_STREAM).getEntity(ContactList.class);
        // Only a lower bound is checked here. The first contact is still "JavaSerialized0".
        assertTrue(javaSerialized.getContacts().size() >= 2);
        assertEquals("JavaSerialized0", javaSerialized.getContacts().get(0).getName());

        ContactList xml = get("xstream", MediaType.APPLICATION_XML).getEntity(ContactList.class);
        // The last contact of two is at index 1, so the name is "Xstream1". The JSON variant uses
        // the same converter and ends the same way.
        assertEquals("Xstream1", xml.getContacts().get(xml.getContacts().size() - 1).getName());
        ContactList json = get("xstream-json", MediaType.APPLICATION_JSON).getEntity(ContactList.class);
        assertEquals("Xstream1", json.getContacts().get(json.getContacts().size() - 1).getName());

        ContactListProto.ProtoBufContactList proto = get("protobuf", "application/x-protobuf").getEntity(ContactListProto.ProtoBufContactList.class);
        assertEquals(2, proto.getContactCount());
        assertEquals("ProtoBuf1", proto.getContact(1).getName());

        AvroContactList specific = get("avrospecific", "application/x-avro-specific").getEntity(AvroContactList.class);
        assertEquals(2, specific.contactList.size());
        // The Avro name field is read as a CharSequence, so it is compared through toString().
        assertEquals("AvroSpecific1", specific.contactList.get(1).name.toString());

        GenericRecord generic = get("avrogeneric", "application/x-avro-generic").getEntity(GenericRecord.class);
        // A generic record exposes the list only by field name, as an untyped List.
        assertEquals(2, ((List<?>) generic.get("contactList")).size());
    }

    @Test
    public void jacksonConverterByHeader() throws Exception {
        ContactList list = new ContactList();
        list.addContact(ContactList.createContact(7, "Jackson", "jackson@contacts.example"));
        // Outgoing headers go in a case-insensitive map. The provider finds the converter header
        // there when writing.
        MultivaluedMap<String, Object> out = new StringKeyObjectValueIgnoreCaseMultivaluedMap();
        out.putSingle(NIWSProvider.PAYLOAD_CONVERTER_HEADER, "com.netflix.niws.JacksonPayloadConverter");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NIWSProvider provider = new NIWSProvider();
        provider.writeTo(list, ContactList.class, ContactList.class, new java.lang.annotation.Annotation[0], MediaType.APPLICATION_JSON_TYPE, out, bytes);
        // The written bytes are the failure message, so a failing check shows the JSON produced.
        assertTrue(bytes.toString(), bytes.toString().contains("\"name\":\"Jackson\""));

        MultivaluedMapImpl in = new MultivaluedMapImpl();
        in.putSingle(NIWSProvider.PAYLOAD_CONVERTER_HEADER, "com.netflix.niws.JacksonPayloadConverter");
        // readFrom is generic in its type argument, so the raw cast lets ContactList.class pass.
        @SuppressWarnings({"unchecked", "rawtypes"})
        IPayload back = provider.readFrom((Class) ContactList.class, ContactList.class, new java.lang.annotation.Annotation[0],
                MediaType.APPLICATION_JSON_TYPE, in, new ByteArrayInputStream(bytes.toByteArray()));
        // Id 7 surviving the write and read shows the Jackson converter handled both directions.
        assertEquals(7, ((ContactList) back).getContacts().get(0).getId());
    }
}
