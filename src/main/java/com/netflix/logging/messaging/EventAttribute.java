/*
 * Gives each event attribute a fixed integer code and finds an attribute from that code's decimal
 * string.
 */
package com.netflix.logging.messaging;

import java.util.HashMap;
import java.util.Map;

public enum EventAttribute {
	EVENT_TYPE(1),
	DATABASE_TABLE_NAME(2),
	CLASS_NAME(3),
	NO_CACHE_METADATA(4),
	SERIAL_VERSION_UID(5),
	CHUKWA_TRACEABLE(6);
	/**
	 * Built once at class initialization, keyed by code strings, for example "3" maps to
	 * CLASS_NAME.
	 */
	private static final Map<String, EventAttribute> values = getEnumValues();
	
	private final int code;

	private EventAttribute(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
	
	private static Map<String, EventAttribute> getEnumValues() {
		Map<String, EventAttribute> values = new HashMap<String, EventAttribute>();
		for (EventAttribute eventAttribute : EventAttribute.values()) {
			values.put(eventAttribute.getCode() + "", eventAttribute);
		}
		return values;
	}
	
	/**
	 * Returns null for an unknown code or a null argument.
	 */
	public static EventAttribute getEnum(String code) {
		return values.get(code);
	}
}
