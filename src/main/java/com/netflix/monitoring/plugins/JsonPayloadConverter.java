/*
 * Write-only converter that serializes an EpicPlugin as UTF-8 JSON by wrapping a JsonStatWriter in
 * the plugin's quota writer, installing it on the plugin and having the plugin collect all its
 * stats through it.
 */
package com.netflix.monitoring.plugins;

import com.netflix.niws.IPayload;
import com.netflix.niws.IPayloadObjectConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

public class JsonPayloadConverter implements IPayloadObjectConverter {
	
	private JsonFactory _factory = new JsonFactory();

	public IPayload read(InputStream in, Class<IPayload> objType, String contentType)
			throws IOException {
		// Reading is not supported; any call throws.
		throw new UnsupportedOperationException("use getRawEntity instead");
	}

	public void write(Object obj, OutputStream out, String contentType) throws IOException {
		// The object must be an EpicPlugin, otherwise the cast throws ClassCastException.
		EpicPlugin plugin = (EpicPlugin)obj;
		JsonGenerator gen = _factory.createJsonGenerator(out, JsonEncoding.UTF8);
		IStatWriter writer = plugin.getWriterFactory().newQuotaWriter(plugin.getNode(), new JsonStatWriter(gen));
		// Each write replaces the plugin's current stat writer as a side effect.
		plugin.setStatWriter(writer);
		plugin.collectAllStats();
	}
}
