/*
 * Resolves a key to a string. Keys prefixed "rc:" are read from the current request context, and
 * any other key is read as the string value of the dynamic property of that name.
 */
package com.netflix.config;

import com.google.common.base.Function;
import com.netflix.server.context.CurrentRequestContext;
import com.netflix.server.context.RequestContext;

import javax.annotation.Nullable;

/**
 * Default implementation of {@link Function} for deducing the value of a particular key from the current request context.
 */
public class ContextualKeyValueRetriever implements Function<String, String> {
    private static final String DEVICE_ID = "devId";
    private static final String DEVICE_TYPE = "devType";
    private static final String DEVICE_ISO_COUNTRY = "isoCountry";
    private static final String DEVICE_IP = "deviceIp";

    @Override
    public String apply(@Nullable String from) {
        String key = from;
        RequestContext requestContext = CurrentRequestContext.get();
        if (key.startsWith("rc:")) {
            // The prefix is three characters long, so "rc:devType" yields "devType". That matches
            // DEVICE_TYPE, so the device type's id is returned as a string.
            String requestContextKey = key.substring(3);   //get the key from the rc: formatted string
            if (requestContextKey.equals(DEVICE_ID)) {
                return requestContext.getDeviceId();
            } else if (requestContextKey.equals(DEVICE_IP)) {
                return requestContext.getDeviceIp();
            } else if (requestContextKey.equals(DEVICE_ISO_COUNTRY)) {
                return requestContext.getCountry().getId();
            } else if (requestContextKey.equals(DEVICE_TYPE)) {
                return requestContext.getDeviceType().getId().toString();
            }
            // Names other than the four constants fall back to the context's generic lookup; for
            // example, "rc:locale" reads the key "locale".
            return requestContext.get(requestContextKey);
        } else {
            return DynamicProperty.getInstance(key).getString();
        }
    }
}
