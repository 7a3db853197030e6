/*
 * JAX-RS message body reader and writer for Avro GenericRecord bodies in the
 * application/x-avro-generic media type. Reading needs the Avro-Schema response header to supply
 * the schema, because the binary body carries none. Writing encodes the record with its own
 * schema. Both methods let an IOException pass unchanged and wrap any other exception in one.
 */
package com.netflix.niws;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;

/**
 * 
 * Message Body Reader Writer for Avro GenericRecord 
 *
 */

@Provider 
@Produces("application/x-avro-generic") 
@Consumes("application/x-avro-generic") 

public class NIWSAvroGenericProvider extends AbstractProvider<GenericRecord> {

    
    
	public NIWSAvroGenericProvider() {
    }
    
	@Override
	protected Class<?> supportedClass() {
	    return super.supportedClass();
	}
	
    /**
     * Returning -1 tells the JAX-RS runtime that the length is not known in advance.
     */
    public long getSize(GenericRecord object, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType) {
        // message length is indeterminate
        return -1;
    }

    /**
     * Claims every type, unlike isWriteable, which requires a GenericRecord.
     */
    public boolean isReadable(Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType) {
        return true;
    }

	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        if(GenericRecord.class.isAssignableFrom(type))
            return true;
        return false;
	}

	public GenericRecord readFrom(final Class<GenericRecord> type, Type genericType, Annotation[] annotations, 
			MediaType mediaType, MultivaluedMap<String, String> httpResponseHeaders,
			InputStream entityStream) throws IOException 
	{
		try {
			String schemaHeader = httpResponseHeaders.getFirst("Avro-Schema");
			if(schemaHeader==null || schemaHeader.trim().equals("")) {
				throw new IOException("Avro-Specific serialization needs the header:Avro-Schema to be included by the REST Service Impl.");
			} else {
				// Every '@' in the header becomes '_' before parsing, so a record named "a@b" in
				// the header is parsed as "a_b".
				schemaHeader = schemaHeader.replace('@', '_');
				Schema schema = (new Schema.Parser().parse(schemaHeader));
				GenericDatumReader<GenericRecord> READER = new GenericDatumReader<GenericRecord>(schema);
				
				// The whole body is buffered into a byte array, and exactly one record is decoded
				// from it; passing null as the reuse argument makes the reader allocate a new
				// record.
				byte[] b=InputStreamConvertor.getBytesFromInputStream(entityStream);
				return READER.read(null, DecoderFactory.get().binaryDecoder(new ByteArrayInputStream(b), null));
			}
		} catch(IOException e) {
			throw e;
		} catch(Exception e) {
			throw new IOException(e);
		}
	}

	public void writeTo(GenericRecord object, Class<?> type, 
			Type genericType, Annotation[] annotations,
			MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException 
			{
		try {
			GenericRecord record = object;
			Schema schema = record.getSchema();
			// The schema always comes from the record itself, so the type and annotation arguments
			// play no part.
			GenericDatumWriter<GenericRecord> WRITER = new GenericDatumWriter<GenericRecord>(schema);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			WRITER.setSchema(schema);
			BinaryEncoder binaryEncoder = EncoderFactory.get().binaryEncoder(out, null);
			WRITER.write(record,binaryEncoder);
			// The flush is needed because the binary encoder buffers internally; without it
			// toByteArray could miss the record's last bytes.
			binaryEncoder.flush();
			byte b[]=out.toByteArray();
			// The encoded bytes go out in one write, and no schema header is added here.
			entityStream.write(b, 0, b.length);
			entityStream.flush();
		} catch(IOException e) {
			throw e;
		} catch(Exception e) {
			throw new IOException(e);
		}
    }
}
