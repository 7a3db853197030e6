/*
 * Holds one shared, static contact list for each serialization format and serves each one from a
 * GET endpoint under "contacts". The formats are XStream, Java serialization, protobuf, Avro
 * generic and Avro specific. setContacts fills every format with numContacts entries, and the
 * setters replace single lists. Each endpoint returns its list unconverted as the response entity;
 * the bytes are written by the payload converter named in @PayloadConverter or by whatever handles
 * the produced media type. The Avro fields stay null until setContacts or their setters run, so
 * the Avro endpoints depend on that call order.
 */
package com.netflix.niws.sample;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.PayloadConverter;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;

@Path("contacts")
public class ContactListResource {
	private static final ILog LOGGER = LogManager.getLogger(ContactListResource.class);
	/**
	 * Static, so every per-request instance of this resource reads the same list; it starts empty
	 * and is filled only by setContacts or replaced by setContactList.
	 */
	private static ContactList contactList = new ContactList();
	private static ContactList javaSerializedContactList = new ContactList();
	/**
	 * Starts as an empty built message so the protobuf endpoint has a non-null entity even before
	 * setContacts runs.
	 */
	private static ContactListProto.ProtoBufContactList protoContactList = ContactListProto.ProtoBufContactList.newBuilder().build();
	/**
	 * Null until setContacts or setAvroGenericContactList runs; getContactsUsingAvroGeneric
	 * dereferences it, so calling that endpoint earlier throws NullPointerException.
	 */
	private static GenericRecord avroGenericContactList;
	private static AvroContactList avroSpecificContactList;

	/**
	 * Avro record with an int id and string name and email; Schema.parse runs during class
	 * initialization, so a malformed schema string would make the class fail to load.
	 */
	private static final Schema CONTACT_SCHEMA = Schema.parse("{\"type\":\"record\",  "
			+ "\"name\":\"Contact\", " + "\"fields\":["
			+ "{\"name\": \"id\", \"type\": \"int\"}," + "{\"name\": \"name\", \"type\": \"string\"},"
			+ "{\"name\": \"email\", \"type\": \"string\"}]}");

	/**
	 * Embeds CONTACT_SCHEMA's JSON text, via its toString in the concatenation, as the item type
	 * of the array field contactList; it must stay declared after CONTACT_SCHEMA or the reference
	 * becomes an illegal forward reference.
	 */
	private static final Schema CONTACT_LIST_SCHEMA = Schema.parse("{\"type\":\"record\",  "
			+ "\"name\":\"ContactList\", " + "\"fields\":["
			+ "{\"name\": \"contactList\", \"type\": {\"type\": \"array\", \"items\": "+CONTACT_SCHEMA+"}}]}");


	/**
	 * All state is static, so construction only logs.
	 */
	public ContactListResource() {
		LOGGER.debug("CTOR for ContactListResource");
	}

	/**
	 * Replaces only the XStream list; the Java-serialized list is a separate object with its own
	 * setter.
	 */
	public static void setContactList(ContactList cl) {
		contactList = cl;
	}

	public static void setProtoBufContactList(ContactListProto.ProtoBufContactList cl) {
		protoContactList = cl;
	}

	public static AvroContactList getAvroSpecificContactList() {
		return avroSpecificContactList;
	}

	public static void setAvroSpecificContactList(AvroContactList avroSpecificContactList) {
		ContactListResource.avroSpecificContactList = avroSpecificContactList;
	}

	public static GenericRecord getAvroGenericContactList() {
		return avroGenericContactList;
	}

	public static void setAvroGenericContactList(GenericRecord avroGenericContactList) {
		ContactListResource.avroGenericContactList = avroGenericContactList;
	}

	public static ContactList getJavaSerializedContactList() {
		return javaSerializedContactList;
	}

	public static void setJavaSerializedContactList(ContactList javaSerializedContactList) {
		ContactListResource.javaSerializedContactList = javaSerializedContactList;
	}

	public static ContactListProto.ProtoBufContactList getProtoContactList() {
		return protoContactList;
	}

	public static void setProtoContactList(ContactListProto.ProtoBufContactList protoContactList) {
		ContactListResource.protoContactList = protoContactList;
	}

	public static ContactList getContactList() {
		return contactList;
	}

	/**
	 * Adds to the existing XStream and Java-serialized lists rather than creating new ones, but
	 * builds the protobuf and both Avro lists from scratch; a repeated call therefore treats the
	 * two kinds differently. Any exception is printed and swallowed, so formats filled before the
	 * failure keep their new data and later ones keep their old data.
	 */
	public static void setContacts(int numContacts) {
		try {
			for (int i = 0; i < numContacts; i++) {
				// Ids run from 0 to numContacts-1 and names carry the index, e.g. i=3 gives
				// "Xstream3"; all contacts share one email.
				Contact c = ContactList.createContact(i, "Xstream" + i,
						"XStream@contacts.example");
				contactList.addContact(c);
			}
			for (int i = 0; i < numContacts; i++) {
				Contact c = ContactList.createContact(i,
						"JavaSerialized" + i, "JavaSerialized@contacts.example");
				javaSerializedContactList.addContact(c);
			}

			// Protobuf messages are immutable, so each contact is built through its own builder
			// and the list builder is built once at the end.
			ContactListProto.ProtoBufContactList.Builder pb = ContactListProto.ProtoBufContactList.newBuilder();
			for (int i = 0; i < numContacts; i++) {
				ContactListProto.ProtoBufContact.Builder b = ContactListProto.ProtoBufContact.newBuilder();
				b.setId(i);
				b.setName("ProtoBuf" + i);
				b.setEmail("ProtoBuf@contacts.example");
				ContactListProto.ProtoBufContact c = b.build();
				pb.addContact(c);
			}
			protoContactList = pb.build();

			avroGenericContactList = new GenericData.Record(CONTACT_LIST_SCHEMA);
			// Initial capacity numContacts; the array schema is taken from the contactList field
			// so items match CONTACT_SCHEMA.
			GenericData.Array<GenericRecord> contactListArrayRecord = new GenericData.Array<GenericRecord>(numContacts, CONTACT_LIST_SCHEMA.getField("contactList").schema());
			for (int i = 0; i < numContacts; i++) {
				GenericRecord contactRecord = new GenericData.Record(CONTACT_SCHEMA);
				contactRecord.put("id", i);
				// Avro string fields hold Utf8 values, not java.lang.String.
				contactRecord.put("name", new Utf8("Avro-Generic"+i));
				contactRecord.put("email", new Utf8("AvroGeneric@contacts.example"));
				contactListArrayRecord.add(contactRecord);
			}
			avroGenericContactList.put("contactList", contactListArrayRecord);

			avroSpecificContactList = new AvroContactList();
			// The specific list's array reuses the array schema derived from CONTACT_LIST_SCHEMA
			// rather than one obtained from AvroContactList itself.
			avroSpecificContactList.contactList = new GenericData.Array<AvroContact>(numContacts, CONTACT_LIST_SCHEMA.getField("contactList").schema());
			for (int i = 0; i < numContacts; i++) {
				AvroContact c = new AvroContact();
				c.id = i;
				c.name = new Utf8("AvroSpecific"+i);
				c.email = new Utf8("AvroSpecific@contacts.example");
				avroSpecificContactList.contactList.add(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@GET
	@Path("/javaser")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@PayloadConverter("com.netflix.niws.JavaSerializerPayloadConverter")
	public Response getContactsUsingJavaSerialization(@Context Request request,
			@Context HttpHeaders hh) {
		// The Accept header is read only for logging; the response does not depend on it.
		MultivaluedMap<String, String> headerParams = hh.getRequestHeaders();
		String accept = headerParams.getFirst("Accept");
	
		LOGGER.debug("Accept:" + accept);

		return obtainJavaSerializedContacts();
	}

	@GET
	@Path("/xstream")
	@Produces(MediaType.APPLICATION_XML)
	@PayloadConverter("com.netflix.niws.XStreamPayloadConverter")
	public Response getContactsUsingXStream(@Context Request request,
			@Context HttpHeaders hh) {
		MultivaluedMap<String, String> headerParams = hh.getRequestHeaders();
		String accept = headerParams.getFirst("Accept");
	
		LOGGER.debug("Accept:" + accept);

		return obtainXStreamContacts();
	}
	
	@GET
	@Path("/xstream-json")
	@Produces(MediaType.APPLICATION_JSON)
	@PayloadConverter("com.netflix.niws.XStreamPayloadConverter")
	public Response getContactsUsingXStreamJson(@Context Request request,
			@Context HttpHeaders hh) {
		MultivaluedMap<String, String> headerParams = hh.getRequestHeaders();
		String accept = headerParams.getFirst("Accept");
	
		LOGGER.debug("Accept:" + accept);

		return obtainXStreamContacts();
	}

	@GET
	@Path("/protobuf")
	@Produces("application/x-protobuf")
	public Response getContactsUsingProtobuf(@Context Request request,
			@Context HttpHeaders hh) {
		MultivaluedMap<String, String> headerParams = hh.getRequestHeaders();
		String accept = headerParams.getFirst("Accept");
	
		LOGGER.debug("Accept:" + accept);

		return obtainProtoContacts();
	}

	@GET
	@Path("/avrogeneric")
	@Produces("application/x-avro-generic")
	public Response getContactsUsingAvroGeneric(@Context Request request,
			@Context HttpHeaders hh) {
		MultivaluedMap<String, String> headerParams = hh.getRequestHeaders();
		String accept = headerParams.getFirst("Accept");
		
		LOGGER.debug("Accept:" + accept);

		// pass the record's schema along in the "Avro-Schema" header
		Response response = obtainAvroGenericContacts();
		// The cast holds because obtainAvroGenericContacts puts the static GenericRecord in as the
		// entity; when that field is null, getSchema throws.
		GenericRecord avroGenericContactList = (GenericRecord) response.getEntity();
		Schema schema = avroGenericContactList.getSchema();
		// Headers added to the built response's metadata are sent with it, so a client can decode
		// the generic record without knowing the schema in advance.
		response.getMetadata().add("Avro-Schema", schema.toString());
		return response;
	}

	@GET
	@Path("/avrospecific")
	@Produces("application/x-avro-specific")
	public Response getContactsUsingAvroSpecific(@Context Request request,
			@Context HttpHeaders hh) {
		MultivaluedMap<String, String> headerParams = hh.getRequestHeaders();
		String accept = headerParams.getFirst("Accept");
	
		LOGGER.debug("Accept:" + accept);

		return obtainAvroSpecificContacts();
	}

	/**
	 * Returns the shared list object itself with status 200; any conversion happens later.
	 */
	private Response obtainJavaSerializedContacts() {
		Response.ResponseBuilder resp = Response.ok(javaSerializedContactList);

		return resp.build();

	}

	private Response obtainXStreamContacts() {

		Response.ResponseBuilder resp = Response.ok(contactList);

		return resp.build();

	}

	private Response obtainProtoContacts() {
		Response.ResponseBuilder resp = Response.ok(protoContactList);
		return resp.build();

	}

	private Response obtainAvroGenericContacts() {
		Response.ResponseBuilder resp = Response.ok(avroGenericContactList);
		return resp.build();
	}

	private Response obtainAvroSpecificContacts() {
		Response.ResponseBuilder resp = Response.ok(avroSpecificContactList);
		return resp.build();
	}

	/**
	 * Fills every format with a single contact and exits; no server is started.
	 */
	public static void main(String args[]) {
		setContacts(1);
	}

}
