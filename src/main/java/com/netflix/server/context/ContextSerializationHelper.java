/*
 * Parses incoming headers into holders that keep the raw form and deserializes them only when
 * asked, caching the result in the holder. Outgoing headers re-serialize holders that have a live
 * context and serializer, and forward the others unchanged. On the response path, only contexts
 * flagged "b" are read, and only bi-directional contexts marked as updated externally are written.
 */
package com.netflix.server.context;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads and writes the sub-contexts of a {@link RequestContext} as headers. The names header
 * lists the context names, comma separated; each context travels in the header named by the
 * prefix and its name, as "version;b|u;serializer class;URL-encoded serialized form" where b
 * marks a bi-directional context.
 */
final class ContextSerializationHelper {

    private static final String SEPARATOR = ";";

    private ContextSerializationHelper() {
    }

    static Map<String, ContextHolder> readAdditionalContexts(HttpServletRequest request) {
        if (request == null) {
            return Collections.emptyMap();
        }
        // Case-insensitive keys, so readContexts finds the headers whatever case the names header
        // or the response used.
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        String names = request.getHeader(RequestContext.ADDN_CONTEXTS_NAMES_HEADER);
        if (names != null) {
            headers.put(RequestContext.ADDN_CONTEXTS_NAMES_HEADER, names);
            // A listed name with no header of its own is left out here and then skipped in
            // readContexts.
            for (String name : names.split(",")) {
                String header = RequestContext.ADDN_CONTEXTS_HEADER_NAME_PREFIX + name.trim();
                String value = request.getHeader(header);
                if (value != null) {
                    headers.put(header, value);
                }
            }
        }
        return readContexts(headers, false);
    }

    /** The bi-directional contexts among the headers of a response. */
    static Map<String, ContextHolder> readBidirectionalContexts(Map<String, String> responseHeaders) {
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        // Copied into a case-insensitive map for the same lookups as the request path.
        headers.putAll(responseHeaders);
        return readContexts(headers, true);
    }

    private static Map<String, ContextHolder> readContexts(Map<String, String> headers, boolean biDirectionalOnly) {
        // Keeps the order of the names header; a name listed twice keeps its first position but
        // takes the later value.
        Map<String, ContextHolder> contexts = new LinkedHashMap<String, ContextHolder>();
        String names = headers.get(RequestContext.ADDN_CONTEXTS_NAMES_HEADER);
        if (names == null) {
            return contexts;
        }
        for (String name : names.split(",")) {
            name = name.trim();
            String value = headers.get(RequestContext.ADDN_CONTEXTS_HEADER_NAME_PREFIX + name);
            if (name.isEmpty() || value == null) {
                continue;
            }
            // The limit of 4 keeps everything after the third separator as the serialized form.
            // Example: "2;b;x.S;abc" gives version 2, bi-directional, serializer x.S, raw
            // Utils.decode("abc").
            String[] parts = value.split(SEPARATOR, 4);
            if (parts.length != 4) {
                continue; // not in this form: the context is dropped
            }
            int version;
            try {
                version = Integer.parseInt(parts[0]);
            } catch (NumberFormatException e) {
                // A non-numeric version drops the context silently, as a malformed value does.
                continue;
            }
            // Any flag other than "b" counts as unidirectional.
            boolean biDirectional = "b".equals(parts[1]);
            // Response reading keeps bi-directional contexts only; request reading keeps all.
            if (biDirectional || !biDirectionalOnly) {
                contexts.put(name, new ContextHolder<Object>(name, Utils.decode(parts[3]), version, parts[2], biDirectional));
            }
        }
        return contexts;
    }

    static Map<String, String> getSerializedHeaders(RequestContext requestContext) throws ContextSerializationException {
        return toHeaders(requestContext.getContextHolders(), false);
    }

    /** Headers of the bi-directional contexts that changed while this service held them. */
    static Map<String, String> getModifiedBidirectionalCtxSerializedHeaders(RequestContext requestContext)
            throws ContextSerializationException {
        return toHeaders(requestContext.getContextHolders(), true);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Map<String, String> toHeaders(Collection<ContextHolder> holders, boolean modifiedBiDirectionalOnly)
            throws ContextSerializationException {
        // Header order is not kept, but the names header lists contexts in holder order.
        Map<String, String> headers = new HashMap<String, String>();
        StringBuilder names = new StringBuilder();
        for (ContextHolder holder : holders) {
            // In modified mode, a context is written only if it is both bi-directional and updated
            // externally.
            if (modifiedBiDirectionalOnly && !(holder.isBiDirectional() && holder.isUpdatedExternally())) {
                continue;
            }
            String serialized;
            int version;
            ContextSerializer serializer = holder.getSerializer();
            if (holder.getContext() != null && serializer != null) {
                serialized = serializer instanceof DirectionAwareContextSerializer
                        ? ((DirectionAwareContextSerializer) serializer).serialize(holder.getContext(),
                                DirectionAwareContextSerializer.Direction.Outbound)
                        : serializer.serialize(holder.getContext());
                // A re-serialized context carries the serializer's current version, not the
                // version it arrived with.
                version = serializer.getVersion();
            } else {
                // Never deserialized here: passed on as it came.
                serialized = holder.getRawSerializedForm();
                version = holder.getRawVersion();
            }
            headers.put(RequestContext.ADDN_CONTEXTS_HEADER_NAME_PREFIX + holder.getName(),
                    version + SEPARATOR + (holder.isBiDirectional() ? "b" : "u") + SEPARATOR
                            + holder.getSerializerClassName() + SEPARATOR + Utils.encode(serialized));
            names.append(names.length() == 0 ? "" : ",").append(holder.getName());
        }
        // With no context written, the names header is omitted and the map stays empty.
        if (names.length() > 0) {
            headers.put(RequestContext.ADDN_CONTEXTS_NAMES_HEADER, names.toString());
        }
        return headers;
    }

    /**
     * The context of the holder, deserialized on first use with the given serializer, else the
     * holder's own, else a new instance of the serializer class named in its header.
     */
    @SuppressWarnings("unchecked")
    static <T> T deserialize(ContextHolder<T> holder, ContextSerializer<T> serializer,
                             DirectionAwareContextSerializer.Direction direction) throws ContextSerializationException {
        // Once deserialized, the cached context is returned and the serializer argument is
        // ignored.
        if (holder.getContext() != null) {
            return holder.getContext();
        }
        // Serializer precedence: the argument, then the holder's own, then a new instance of the
        // class named in the header.
        ContextSerializer<T> s = serializer != null ? serializer : holder.getSerializer();
        if (s == null) {
            s = (ContextSerializer<T>) newSerializer(holder.getSerializerClassName());
        }
        T context = s instanceof DirectionAwareContextSerializer
                ? ((DirectionAwareContextSerializer<T>) s).deserialize(holder.getRawSerializedForm(), holder.getRawVersion(), direction)
                : s.deserialize(holder.getRawSerializedForm(), holder.getRawVersion());
        // Cached together with the serializer, so later reads and the outbound serialization in
        // toHeaders reuse them.
        holder.setDeserialized(context, s);
        return context;
    }

    private static ContextSerializer<?> newSerializer(String className) throws ContextSerializationException {
        if (StringSerializer.class.getName().equals(className)) {
            // The string serializer is resolved to its shared instance, without reflection.
            return StringSerializer.INSTANCE;
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // Prefers the thread's context class loader and falls back to this class's loader; the
            // class is not initialized at lookup.
            Class<?> type = Class.forName(className, false,
                    loader != null ? loader : ContextSerializationHelper.class.getClassLoader());
            // asSubclass rejects a class that is not a ContextSerializer, and newInstance needs an
            // accessible no-argument constructor; both failures land in the catch below.
            return type.asSubclass(ContextSerializer.class).newInstance();
        } catch (Exception e) {
            throw new ContextSerializationException("Cannot make serializer " + className, e);
        } catch (LinkageError e) {
            throw new ContextSerializationException("Cannot make serializer " + className, e);
        }
    }
}
