/*
 * Converts between Key objects and the dot-separated property names used for event bus
 * configuration. A name without the prefix holds the attachment point display name and the event
 * class name. Subscriber keys add the subscriber class and method names. Dots inside those names
 * are written as hyphens so they are not mistaken for separators. serialize can prepend the common
 * prefix, while deserialize expects it already removed and returns null for any name it cannot
 * parse.
 */
package com.netflix.eventbus.persistence.fastproperties;

import com.google.common.base.Joiner;
import com.netflix.eventbus.persistence.Key;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A serializer to serialize and deserialize keys for the key value pairs coming from fast properties management.
 *
 <p>
 * <h1>Fast Properties path semantics</h1>
 * ================================================
 * <b> Overall semantics: </b>
 *
 * fast-properties-full-path :== {@link #ALL_EVENTBUS_PROPS_PREFIX}
 * {@link #PROP_PARTS_SEPARATOR} PropertyType {@link #PROP_PARTS_SEPARATOR} PropTypeSpecificProperty.
 * <p>
 *
 * <p>
 * <b> Property Type Definitions </b>
 * <ul>
 <li>
 <b>Type: Subscriber filter</b>
 <ul>
 <li>Meaning: Filters for a particular subscriber method of a subscriber that handles a given event type.</li>
 <li>Type specific property definition:
 EventClassName {@link #PROP_PARTS_SEPARATOR} SubscriberClassName {@link #PROP_PARTS_SEPARATOR} SubscriberMethodName
 </li>
 <li>Value Type: Event filter string as accepted by
 {@link com.netflix.eventbus.filter.EventFilterCompiler#compileInfixNotation(String)}.</li>
 </ul>
 </li>
 </ul>
 *
 */
public class KeySerializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeySerializer.class);

    public static final String ALL_EVENTBUS_PROPS_PREFIX = "com.netflix.eventbus.config";

    /**
     * A subscriber key uses all four parts, an event key only the first two.
     */
    public static final int PROP_NAME_MAX_PARTS = 4;
    public static final int PROP_NAME_MIN_PARTS = 2;
    public static final int PROP_NAME_ATTACHMENT_POINT_INDEX = 0;
    public static final int PROP_NAME_EVENT_NAME_INDEX = 1;
    public static final int PROP_NAME_SUB_NAME_INDEX = 2;
    public static final int PROP_NAME_SUB_METHOD_NAME_INDEX = 3;
    public static final String PROP_PARTS_SEPARATOR = ".";
    /**
     * Escaped because String.split and Pattern treat a bare dot as any character.
     */
    public static final String PROP_PARTS_SEPARATOR_REGEX ="\\.";
    public static final String CLASSNAME_ENCODING_REPLACEMENT = "-";
    public static final Pattern CLASSNAME_ENCODING_PATTERN = Pattern.compile(PROP_PARTS_SEPARATOR_REGEX);
    /**
     * A hyphen has no special meaning in a regex, so it is compiled as is.
     */
    public static final Pattern CLASSNAME_DECODING_PATTERN = Pattern.compile(CLASSNAME_ENCODING_REPLACEMENT);

    @Nullable
    public static Key deserialize(String propNameWithoutPrefix) {
        Key key = null;
        // Splitting works because encoded class names carry hyphens in place of dots. Example:
        // <type>.com-x-E.com-x-S.onE with a subscriber type splits into four parts and decodes to
        // Key(com.x.S, onE, com.x.E).
        String[] parts = propNameWithoutPrefix.split(PROP_PARTS_SEPARATOR_REGEX);
        // Fewer than two parts cannot name both an attachment point and an event, so the name is
        // logged and null returned.
        if (parts.length < PROP_NAME_MIN_PARTS) {
            LOGGER.warn("Received an invalid eventbus property name: " + ALL_EVENTBUS_PROPS_PREFIX + propNameWithoutPrefix +
                        ". Requires atleast " + PROP_NAME_MIN_PARTS + " parts separated by a " + PROP_PARTS_SEPARATOR +
                        " but got: " + parts.length + ". Ignoring the same.");
        } else {
            String type = parts[PROP_NAME_ATTACHMENT_POINT_INDEX];
            String eventClass = decodeClassName(parts[PROP_NAME_EVENT_NAME_INDEX]);
            try {
                // An IllegalArgumentException from this lookup or from building the Key is caught
                // below and logged, leaving the result null instead of throwing.
                Key.AttachmentPoint attachmentPoint = Key.AttachmentPoint.fromDisplayName(type);
                switch (attachmentPoint) {
                    case Subscriber: {
                        // Subscriber keys need the subscriber class and method parts, so with only
                        // two or three parts the key stays null. Parts beyond the fourth are
                        // ignored.
                        if (parts.length < PROP_NAME_MAX_PARTS) {
                            LOGGER.warn("Received an invalid eventbus property name: " + ALL_EVENTBUS_PROPS_PREFIX +
                                        propNameWithoutPrefix + ". Requires atleast " + PROP_NAME_MAX_PARTS +
                                        " parts separated by a " + PROP_PARTS_SEPARATOR + " but got: " + parts.length +
                                        ". Ignoring the same.");
                        } else {
                            String subscriberClassName = decodeClassName(parts[PROP_NAME_SUB_NAME_INDEX]);
                            String subscriberMethodName = decodeClassName(parts[PROP_NAME_SUB_METHOD_NAME_INDEX]);
                            key = new Key(subscriberClassName, subscriberMethodName, eventClass);
                        }
                    }
                    break;
                    case Event: {
                        // Any parts after the event name are ignored for event-level keys.
                        key = new Key(eventClass);
                    }
                    break;
                    default:
                        LOGGER.warn("Received an invalid eventbus property name: " + ALL_EVENTBUS_PROPS_PREFIX +
                                    propNameWithoutPrefix + " with an unknown attachment point: " + type +
                                    ". Ignoring the same.");
                }
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Received an invalid eventbus property name: " + ALL_EVENTBUS_PROPS_PREFIX +
                            propNameWithoutPrefix + " with an invalid attachment point: " + type +
                            ". Ignoring the same.");
            }
        }
        return key;
    }

    public static String serialize(Key key, boolean attachPrefix) {
        // The capacity allows for the optional prefix; it is only a sizing hint.
        List<String> parts = new ArrayList<String>(PROP_NAME_MAX_PARTS + (attachPrefix ? 1 : 0)); // +1 if we need to attach the prefix.
        parts.add(PROP_NAME_ATTACHMENT_POINT_INDEX, key.getAttachmentPoint().getDisplayName());
        parts.add(PROP_NAME_EVENT_NAME_INDEX, encodeClassName(key.getEventClassName()));
        if (key.getAttachmentPoint() == Key.AttachmentPoint.Subscriber) {
            parts.add(PROP_NAME_SUB_NAME_INDEX, encodeClassName(key.getSubClassName()));
            parts.add(PROP_NAME_SUB_METHOD_NAME_INDEX, encodeClassName(key.getSubMethodName()));
        }
        if (attachPrefix) {
            // Inserting at index 0 shifts the other parts right, putting the prefix first.
            // Example: an event key for com.x.E becomes com.netflix.eventbus.config.<display
            // name>.com-x-E.
            parts.add(PROP_NAME_ATTACHMENT_POINT_INDEX, ALL_EVENTBUS_PROPS_PREFIX);
        }
        // The prefix keeps its own dots, so a name built with it must have the prefix and the
        // following dot removed before it is passed to deserialize.
        String propName = Joiner.on(PROP_PARTS_SEPARATOR).join(parts);
        LOGGER.debug(String.format("Fast property eventbus key serializer: Key %s serialized to property name %s", key, propName));
        return propName;
    }

    @SuppressWarnings("StringEquality")
    private static String encodeClassName(String className) {
        // Replaces every dot, so com.x.E becomes com-x-E.
        return CLASSNAME_ENCODING_PATTERN.matcher(className).replaceAll(CLASSNAME_ENCODING_REPLACEMENT);
    }

    @SuppressWarnings("StringEquality")
    private static String decodeClassName(String encodedValue) {
        // Reverses encodeClassName by turning each hyphen back into a dot.
        return CLASSNAME_DECODING_PATTERN.matcher(encodedValue).replaceAll(PROP_PARTS_SEPARATOR);
    }
}
