/*
 * Streams a stats report as JSON: a root object with a settings object holding app_name, then a
 * values array whose elements each hold a config object (name, node, dsType, optional tags and
 * keepInstance), a timestamp and the value.
 */
package com.netflix.monitoring.plugins;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;

public class JsonStatWriter implements IStatWriter {
	private final JsonGenerator _gen;

	public JsonStatWriter(JsonGenerator gen) {
		_gen = gen;
	}

	@Override
	public void writeSettings(final String appName) throws IOException {
		// Leaves the root object and the values array open; close ends both, so this must come
		// first and close last.
		_gen.writeStartObject();
		_gen.writeObjectFieldStart("settings");
		_gen.writeStringField("app_name", appName);
		_gen.writeEndObject();
		_gen.writeArrayFieldStart("values");
	}

	@Override
	public void writeValue(final Metric metric) throws IOException {
		_gen.writeStartObject();
		_gen.writeObjectFieldStart("config");
		_gen.writeStringField("name", metric.name());
		_gen.writeStringField("node", metric.node());
		_gen.writeStringField("dsType", metric.type().name());
		writeTags(metric.tags());
		// keepInstance appears only when false, so its absence means true.
		if (!metric.keepInstanceData()) {
			_gen.writeBooleanField("keepInstance", metric.keepInstanceData());
		}
		_gen.writeEndObject(); // end config
		// Timestamp is the write time in whole seconds, e.g. 1500 ms gives 1.
		_gen.writeNumberField("timestamp", System.currentTimeMillis() / 1000);
		_gen.writeNumberField("value", metric.value().doubleValue());
		_gen.writeEndObject();
	}

	private void writeTags(Map<String, String> tags) throws IOException {
		// A null or empty tag map writes no tags field at all.
		if (tags != null && tags.size() > 0) {
			_gen.writeObjectFieldStart("tags");

			for (Map.Entry<String, String> entry: tags.entrySet()) {
				_gen.writeStringField(entry.getKey(), entry.getValue());
			}

			_gen.writeEndObject();
		}
	}

    @Override
    public void close() throws IOException {
        _gen.writeEndArray();
        _gen.writeEndObject();
        _gen.close();
    }
}
