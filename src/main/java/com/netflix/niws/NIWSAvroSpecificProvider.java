/*
 * Serializes Avro generated records for JAX-RS as raw binary with no schema header, so both ends
 * need a record class with the same schema. isReadable and isWriteable accept any SpecificRecord
 * type. readFrom decodes one record of the requested class, and writeTo encodes a record with its
 * own schema.
 */
package com.netflix.niws;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;

/**
 * Reads and writes Avro specific (generated) records as application/x-avro-specific, in the
 * binary encoding of the record class's own schema.
 */
@Provider
@Produces("application/x-avro-specific")
@Consumes("application/x-avro-specific")
public class NIWSAvroSpecificProvider extends AbstractProvider<SpecificRecord> {

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return SpecificRecord.class.isAssignableFrom(type);
    }

    @Override
    public SpecificRecord readFrom(Class<SpecificRecord> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        // The reader takes its schema from the generated class, and the incoming bytes are decoded
        // as if they were written with that schema.
        SpecificDatumReader<SpecificRecord> reader = new SpecificDatumReader<SpecificRecord>(type);
        // No record or decoder is reused; a single record is read from the start of the stream.
        return reader.read(null, DecoderFactory.get().binaryDecoder(entityStream, null));
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return SpecificRecord.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(SpecificRecord record, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 leaves the length unknown to JAX-RS, since the encoded size is known only after
        // writing.
        return -1;
    }

    @Override
    public void writeTo(SpecificRecord record, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        SpecificDatumWriter<SpecificRecord> writer = new SpecificDatumWriter<SpecificRecord>(record.getSchema());
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(entityStream, null);
        writer.write(record, encoder);
        // The binary encoder buffers, so without this flush bytes could stay in its buffer and
        // never reach the entity stream.
        encoder.flush();
    }
}
