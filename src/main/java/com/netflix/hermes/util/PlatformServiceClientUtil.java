package com.netflix.hermes.util;

import java.util.HashSet;
import java.util.Set;

import com.netflix.hermes.platformserviceclient.PlatformServiceClient;
import com.netflix.hermes.platformserviceclient.Property;

/**
 * Look-ups of hermes properties in the property service.
 */
public class PlatformServiceClientUtil {

	/** Every persisted property (any scope) that announces the topic, i.e. keyed hermesns.&lt;topic&gt;. */
	public static Set<Property> getHermesPropsByTopic(String topic) {
		Set<Property> props = new HashSet<Property>();
		for (Property prop : PlatformServiceClient.getInstance().getPersistedProperties().getPropertiesList()) {
			if (("hermesns." + topic).equals(prop.getKey())) {
				props.add(prop);
			}
		}
		return props;
	}
}
