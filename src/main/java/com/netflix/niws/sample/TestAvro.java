/*
 * Round-trips a contact list through Avro binary encoding in two ways. The first uses generic
 * records built against schemas parsed from JSON strings. The second uses the AvroContactList and
 * AvroContact classes with specific readers and writers. main first runs checkDefault, then
 * encodes and decodes the generic record, derives a schema from the decoded record and walks its
 * contacts, and finally does the same encode and decode with the specific classes. All readers and
 * writers are static and reused on every call. The schemas nest: Contact inside an array inside
 * the ContactList record, so the field names used with put must match them.
 */
package com.netflix.niws.sample;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.util.Utf8;

public class TestAvro {


    /**
     * A record with no fields, used as the writer schema in checkDefault, so decoding reads no
     * bytes.
     */
    private static final Schema SAMPLE =
            Schema.parse("{\"type\":\"record\", \"name\":\"Foo\", "
                    + "\"fields\":[]}");
    /**
     * Builds a reader schema holding one field "f" with the given type and default, then decodes
     * an empty input written with SAMPLE. Because the writer had no "f", Avro schema resolution
     * fills it from the default. From main: type ["double","long"] with default 1.1 gives f = 1.1
     * as a double, since a union default must match the first branch.
     */
    private static void checkDefault(String schemaJson, String defaultJson,
            Object defaultValue)
            throws Exception {
        String recordJson =
                "{\"type\":\"record\", \"name\":\"Foo\", \"fields\":[{"
                + "\"name\":\"f\", \"type\":" + schemaJson + ", " 
                + "\"default\":" + defaultJson + "}]}";
        Schema expected = Schema.parse(recordJson);
        // The two-schema constructor takes the writer schema first and the reader schema second,
        // which is what triggers resolution.
        DatumReader in = new GenericDatumReader(SAMPLE, expected);

        GenericData.Record rec =
                (GenericData.Record)in.read(null,
                        DecoderFactory.get().binaryDecoder(
                                new ByteArrayInputStream(new byte[0]), null));
    }

    private static final Schema CONTACT_SCHEMA = Schema.parse("{\"type\":\"record\",  \"name\":\"Contact\", \"fields\":[{\"name\": \"id\", \"type\": \"int\"},{\"name\": \"name\", \"type\": \"string\"},{\"name\": \"email\", \"type\": \"string\"}]}");
    /**
     * Concatenating a Schema uses its JSON text, so the Contact record is embedded inline as the
     * array's item type. The ContactList schema embeds this array the same way.
     */
    private static final Schema ARRAY_CONTACT_SCHEMA = Schema.parse("{\"type\": \"array\", \"items\": " + CONTACT_SCHEMA + "}");
    private static final Schema CONTACT_LIST_SCHEMA =  Schema.parse("{\"type\":\"record\",  \"name\":\"ContactList\", \"fields\":[{\"name\": \"contactList\", \"type\": " + ARRAY_CONTACT_SCHEMA + "}]}");
    /**
     * Both are bound to CONTACT_LIST_SCHEMA and shared by every serialize and deserialize call.
     */
    private static final GenericDatumWriter<GenericRecord> WRITER = new GenericDatumWriter<GenericRecord>(CONTACT_LIST_SCHEMA);
    private static final GenericDatumReader<GenericRecord> READER = new GenericDatumReader<GenericRecord>(CONTACT_LIST_SCHEMA);
    /**
     * These take their schema from the AvroContactList class rather than from the parsed JSON.
     */
    private static final SpecificDatumReader<AvroContactList> SPECIFIC_READER = new SpecificDatumReader<AvroContactList>(AvroContactList.class);
    private static final SpecificDatumWriter<AvroContactList> SPECIFIC_WRITER = new SpecificDatumWriter<AvroContactList>(AvroContactList.class);
    
    public static void main(String[] args) throws Exception {
        checkDefault("[\"double\", \"long\"]", "1.1", new Double(1.1));

        System.out.println(CONTACT_LIST_SCHEMA);
        
        GenericRecord contactListRecord = createGenericContactList();
        
        System.out.println("ContactListRecord (AVRO/JSON):" + contactListRecord);
        byte[] serializedRecord = serialize(contactListRecord);
        
        System.out.println("ContactListRecord (AVRO/JSON) rawbytes:" + serializedRecord);
        
        contactListRecord = deserialize(serializedRecord);
        
        System.out.println("ContactListRecord (AVRO/JSON) deserialized:" + contactListRecord);

        // induce on a GenericRecord yields that record's schema, which has one field, contactList.
        // That is why the loop below can cast each field's value to an array of records.
        Schema sc = GenericData.get().induce(contactListRecord);
        System.out.println("schema back:" + sc);
        
        for (Schema.Field fd:sc.getFields()) {
            GenericData.Array<GenericRecord> contactList = (GenericData.Array<GenericRecord>) contactListRecord.get(fd.name());
            System.out.println("clist:" + contactList);
            Iterator<GenericRecord> it2 = contactList.iterator();
            while (it2.hasNext()) {
                GenericRecord contact = it2.next();
                System.out.println("contact:" + contact);
            }

        }
        
        AvroContactList cl = null;
        cl = createSpecificContactList();
        byte[] serializedSpecificRecord = serializeSpecific(cl);
        
        System.out.println("ContactListRecord (AVRO/JSON) rawbytes:" + serializedSpecificRecord);

        cl = deserializeSpecific(serializedSpecificRecord);
        System.out.println("ContactListRecord (AVRO/JSON) deserialized:" + cl);
    }

    /**
     * Builds two contacts with ids 0 and 1, names "Avro0" and "Avro1", and the same email.
     */
    public static ContactList createContactList() throws Exception {

        ContactList contactList = new ContactList();
        int numberOfContacts  = 2;
        
        for (int i=0;i<numberOfContacts;i++){
            Contact c = ContactList.createContact(i, "Avro"+i, "Avro@sample.example");
            contactList.addContact(c);
        }
        
        return contactList;
    }
    
    public static GenericRecord createGenericContactList() throws Exception {
        ContactList contactList = new ContactList();
        int numberOfContacts  = 2;
        
        // The 2 is only the initial capacity; contacts are added to the array below.
        GenericData.Array<GenericRecord> contactListArrayRecord = new GenericData.Array<GenericRecord>(numberOfContacts, ARRAY_CONTACT_SCHEMA);
        for (int i=0;i<numberOfContacts;i++){
            Contact c = ContactList.createContact(i, "Avro"+i, "Avro@sample.example");
            GenericRecord contactRecord = new GenericData.Record(CONTACT_SCHEMA);
            contactRecord.put("id", c.getId());
            // Strings are wrapped in Utf8, Avro's own string type, to match the "string" fields;
            // the int id is stored as is.
            contactRecord.put("name", new Utf8(c.getName()));
            contactRecord.put("email", new Utf8(c.getEmail()));
            contactListArrayRecord.add(contactRecord);
        }
        
        GenericRecord contactListRecord = new GenericData.Record(CONTACT_LIST_SCHEMA);
        contactListRecord.put("contactList",contactListArrayRecord);
        

        return contactListRecord;
    }
    
    public static GenericRecord deserialize(byte[] array) throws Exception {
        READER.setSchema(CONTACT_LIST_SCHEMA);
        // Passing null as the reuse object makes the reader allocate a new record.
        return READER.read(null,
                            DecoderFactory.get().binaryDecoder(
                                    new ByteArrayInputStream(array), null));   
    }


    public static byte[] serialize(GenericRecord content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WRITER.setSchema(CONTACT_LIST_SCHEMA);
        // The direct encoder writes straight to out without its own buffer; flush still pushes
        // anything pending before the bytes are taken.
        BinaryEncoder benc = EncoderFactory.get().directBinaryEncoder(out, null);
        WRITER.write(content, benc);
        benc.flush();


        return out.toByteArray();
    }
    
    public static AvroContactList deserializeSpecific(byte[] array) throws Exception {
        // Decodes into a fresh AvroContactList supplied as the reuse object.
        return SPECIFIC_READER.read(new AvroContactList(),
                            DecoderFactory.get().binaryDecoder(
                                    new ByteArrayInputStream(array), null));   
    }


    public static byte[] serializeSpecific(AvroContactList cl) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryEncoder benc = EncoderFactory.get().directBinaryEncoder(out, null);
        SPECIFIC_WRITER.write(cl, benc);
        benc.flush();


        return out.toByteArray();
    }


    public static AvroContactList createSpecificContactList() throws Exception {
        AvroContactList contactList = new AvroContactList();
        int numberOfContacts  = 2;

        // The array is typed with the generic contact-array schema, although its elements are
        // AvroContact instances.
        contactList.contactList = new GenericData.Array<AvroContact>(numberOfContacts, ARRAY_CONTACT_SCHEMA);
        for (int i=0;i<numberOfContacts;i++){
            AvroContact c = new AvroContact();
            c.id = i;
            // Contacts get ids 0 and 1 and names "AvroSpecific0" and "AvroSpecific1", which tells
            // them apart from the generic ones in the output.
            c.name = new Utf8("AvroSpecific"+i);
            c.email = new Utf8("AvroSpecific@sample.example");
            contactList.contactList.add(c);
        }

        return contactList;
    }

}
