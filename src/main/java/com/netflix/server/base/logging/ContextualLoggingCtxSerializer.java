/*
 * Turns a contextual logging context into the text name of its log4j level and back again, tagged
 * with version 1. deserialize logs and throws on any other version. Level names that are not
 * recognised are read back as DEBUG.
 */
package com.netflix.server.base.logging;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.context.ContextSerializationException;
import com.netflix.server.context.ContextSerializer;

import org.apache.log4j.Level;

/**
 * Serializer for the contextual logging context, {@link ContextualLoggingCtx}
 *
 *
 */
public class ContextualLoggingCtxSerializer implements ContextSerializer<ContextualLoggingCtx> {

    private static final ILog LOGGER = LogManager.getLogger(ContextualLoggingCtxSerializer.class);

    public static final int VERSION = 1;

    public int getVersion() {
        return VERSION;
    }

    @Override
    public String serialize(ContextualLoggingCtx toSerialize) throws ContextSerializationException {
        // Writes only the level name; for example, a WARN context becomes "WARN".
        return String.valueOf(toSerialize.getLogLevel().toString());
    }

    @Override
    public ContextualLoggingCtx deserialize(String serialized, int version) throws ContextSerializationException {
        if (VERSION != version) {
            String msg = String.format("Incompatible version for serialized contextual logging context. Version found: %s, version supported: %s",
                                version, VERSION);
            LOGGER.error(msg);
            throw new ContextSerializationException(msg);
        }
        // Uses log4j's fallback form: "WARN" is read back as WARN, but an unrecognised string such
        // as "bogus" becomes DEBUG instead of failing.
        return new ContextualLoggingCtx(Level.toLevel(serialized, Level.DEBUG));
    }
}
