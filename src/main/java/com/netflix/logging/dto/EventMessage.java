/*
 * Encodes named values into one flat string and decodes such strings back into a map. Each put
 * appends a column of the form name=value~=type, and columns are joined by &. A $ or ^ prefix
 * marks names that are codes of EventAttribute or ConsumerStorageType. encode puts a backslash
 * before separator characters in values. That lets decodeMap split only on unescaped separators,
 * unescape with decode, and rebuild typed values from the recorded class name. The map constructor
 * feeds each entry through put, choosing the prefix by key type.
 */
package com.netflix.logging.dto;

import com.netflix.logging.Tracer;
import com.netflix.logging.messaging.ConsumerStorageType;
import com.netflix.logging.messaging.EventAttribute;

import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Defines Event Message encode/decode logic.
 */
public class EventMessage {

    // supported data type include: Long,Integer,String,Float, Double, Date,
    // Timestamp
    private static final String STRING_CLASS = String.class.getName();

    private static final String DATE_CLASS = Date.class.getName();

    private static final String TIMESTAMP_CLASS = Timestamp.class.getName();

    // data types decoded through their static valueOf(String) method
    private static final Map<String, Class<?>> VALUE_OF_CLASSES = new HashMap<>();

    static {
        // Each of these classes has a static valueOf(String), which decodeMap calls by reflection.
        VALUE_OF_CLASSES.put(Long.class.getName(), Long.class);
        VALUE_OF_CLASSES.put(Integer.class.getName(), Integer.class);
        VALUE_OF_CLASSES.put(Float.class.getName(), Float.class);
        VALUE_OF_CLASSES.put(Double.class.getName(), Double.class);
    }

    /**
     * Written as both the value and the type of a null or empty value.
     */
    private static final String NULL_VALUE = "NULL";

    private static final String ESCAPE = "\\";

    // used to encode user defined event attribute
    private static final String EVENT_ATTRIBUTE_INDICATOR = "$";

    // used to encode special property for consumer storage, which is defined at
    // com.netflix.logging.messaging.ConsumerStorageType
    private static final String CONSUMER_STORAGE_INDICATOR = "^";

    private static final String NAME_VALUE_SEPARATOR = "=";

    private static final String DATA_TYPE_INDICATOR = "~";

    private static final String COLUMN_SEPARATOR = "&";

    /**
     * Regex prefix matching a separator that has no backslash before it; with & appended, it
     * matches each & that encode did not escape.
     */
    private static final String REGEX_ESCAPE = "(?<!\\\\)\\";

    private StringBuilder message = new StringBuilder();

    /**
     * Keys that are not EventAttribute, ConsumerStorageType or String are skipped without error.
     */
    public EventMessage(HashMap eventMap) {
        Tracer t = Tracer.startNewTracer("LOGGING:encodeAsStr");
        Set<Map.Entry> entrySet = eventMap.entrySet();
        for (Map.Entry entry : entrySet) {
            put(entry.getKey(), entry.getValue());
        }
        t.stopAndLogTracer();
    }

    /**
     * Appends one column. For example, put("a", 5L, null) on an empty message gives
     * a=5~=java.lang.Long. A later put("b", "", null) adds &b=NULL~=NULL, since empty and null
     * values are written the same way. Date and Timestamp values are stored as epoch milliseconds.
     */
    @SuppressWarnings({ "rawtypes", "unused" })
    public void put(String name, Object value, String specialAttribute) {

        if (message.length() > 0) {
            message.append(COLUMN_SEPARATOR);
        }

        if (specialAttribute != null) {
            message.append(specialAttribute);
        }

        // encode name/value pair
        message.append(name);
        message.append(NAME_VALUE_SEPARATOR);
        if (value != null && value.toString().length() > 0) {
            if (value instanceof Date) {
                message.append(encode(((Date) value).getTime() + ""));
            } else if (value instanceof Timestamp) {
                message.append(encode(((Timestamp) value).getTime() + ""));
            } else {
                message.append(encode(value.toString()));
            }

            // encode data type
            message.append(DATA_TYPE_INDICATOR);
            message.append(NAME_VALUE_SEPARATOR);
            message.append(value.getClass().getName());
        } else {
            message.append(NULL_VALUE);
            // encode data type
            message.append(DATA_TYPE_INDICATOR);
            message.append(NAME_VALUE_SEPARATOR);
            message.append(NULL_VALUE);
        }
    }

    public void put(EventAttribute eventAttribute, Object value) {
        // The enum's code, not its name, follows the $ prefix, and decodeMap maps it back with
        // EventAttribute.getEnum.
        put((eventAttribute.getCode() + ""), value, EVENT_ATTRIBUTE_INDICATOR);
    }

    public void put(ConsumerStorageType consumerStorageType, Object value) {
        put((consumerStorageType.getCode() + ""), value, CONSUMER_STORAGE_INDICATOR);
    }

    private void put(Object name, Object value) {
        if (name instanceof EventAttribute) {
            put((EventAttribute) name, value);
        } else if (name instanceof ConsumerStorageType) {
            put((ConsumerStorageType) name, value);
        } else if (name instanceof String) {
            put((String) name, value, null);
        }
    }

    public String getMessage() {
        return message.toString();
    }

    /**
     * Puts a backslash before each $, =, ~ and &; for example, x=y&z becomes x\=y\&z.
     */
    private String encode(String value) {
        String replacedValue = value.replace(EVENT_ATTRIBUTE_INDICATOR, ESCAPE + EVENT_ATTRIBUTE_INDICATOR);
        replacedValue = replacedValue.replace(NAME_VALUE_SEPARATOR, ESCAPE + NAME_VALUE_SEPARATOR);
        replacedValue = replacedValue.replace(DATA_TYPE_INDICATOR, ESCAPE + DATA_TYPE_INDICATOR);
        replacedValue = replacedValue.replace(COLUMN_SEPARATOR, ESCAPE + COLUMN_SEPARATOR);
        return replacedValue;
    }

    /**
     * Undoes encode by dropping the backslash before each of the same four characters.
     */
    private static String decode(String value) {
        String replacedValue = value.replace(ESCAPE + EVENT_ATTRIBUTE_INDICATOR, EVENT_ATTRIBUTE_INDICATOR);
        replacedValue = replacedValue.replace(ESCAPE + NAME_VALUE_SEPARATOR, NAME_VALUE_SEPARATOR);
        replacedValue = replacedValue.replace(ESCAPE + DATA_TYPE_INDICATOR, DATA_TYPE_INDICATOR);
        replacedValue = replacedValue.replace(ESCAPE + COLUMN_SEPARATOR, COLUMN_SEPARATOR);
        return replacedValue;
    }

    /**
     * Rebuilds a map from getMessage output. Keys are EventAttribute or ConsumerStorageType values
     * for names prefixed with $ or ^, and plain strings otherwise. Values are converted according
     * to the recorded class name.
     */
    public static Map decodeMap(String value) {
        Tracer t = Tracer.startNewTracer("LOGGING:decodeAsMap");

        // split event by non escaped column separator
        String[] columnProperties = value.split(REGEX_ESCAPE + COLUMN_SEPARATOR);

        // declare variables for properties of columns
        String[] columnDatatypePair = null;
        String[] columnValuePair = null;
        String columnName = null;
        Object columnNameObject = null;
        String columnValue = null;
        Object valueObject = null;
        String dataType = null;

        Map decodedMap = new HashMap<>();

        for (String columnProperty : columnProperties) {

            // split the string to get name/value pair; encode escapes every = in a value, so ~=
            // is always the type separator, even after a value ending in a backslash
            columnDatatypePair = columnProperty.split("\\" + DATA_TYPE_INDICATOR + "\\" + NAME_VALUE_SEPARATOR);
            // Splits the name from the value at an unescaped =; escaped = characters inside the
            // value stay until decode removes their backslashes.
            columnValuePair = columnDatatypePair[0].split(REGEX_ESCAPE + NAME_VALUE_SEPARATOR);

            // get name/value pair
            if (columnValuePair != null) {
                columnName = columnValuePair[0];
                columnValue = decode(columnValuePair[1]);
            }

            // get data type
            dataType = columnDatatypePair[1];

            // The first character picks the key kind, and the prefix is stripped before the enum
            // is looked up by code.
            if (columnName.substring(0, 1).equals(EVENT_ATTRIBUTE_INDICATOR)) {
                columnName = columnName.substring(1);
                columnNameObject = EventAttribute.getEnum(columnName);
            } else if (columnName.substring(0, 1).contains(CONSUMER_STORAGE_INDICATOR)) {
                columnName = columnName.substring(1);
                columnNameObject = ConsumerStorageType.getEnum(columnName);
            } else {
                columnNameObject = columnName;
            }

            // String values and NULL markers skip conversion. A String value spelled NULL also
            // reaches the next branch and decodes to null, because the value is tested there, not
            // the type.
            if (!NULL_VALUE.equals(columnValue) & !NULL_VALUE.equals(dataType) & !STRING_CLASS.equals(dataType)) {

                try {
                    valueObject = null;
                    if (DATE_CLASS.equals(dataType)) {
                        valueObject = new Date(Long.parseLong(columnValue));
                    } else if (TIMESTAMP_CLASS.equals(dataType)) {
                        valueObject = new Timestamp(Long.parseLong(columnValue));
                    } else {

                        // Types other than Date, Timestamp, String and the four valueOf classes
                        // are rejected here, and the catch below then leaves the column out.
                        Class c = VALUE_OF_CLASSES.get(dataType);
                        if (c == null) {
                            throw new IllegalArgumentException("Unsupported data type: " + dataType);
                        }
                        Method method = c.getDeclaredMethod("valueOf", new Class[] { String.class });
                        // For example, 5 with type java.lang.Long becomes the Long 5. An
                        // unparsable value makes invoke throw, and the column is left out of the
                        // map.
                        valueObject = method.invoke(c, new Object[] { columnValue });
                    }
                    decodedMap.put(columnNameObject, valueObject);

                } catch (Throwable e) {
                    // A conversion failure prints the stack trace and skips only this column;
                    // decoding continues with the next one.
                    e.printStackTrace();
                }
            } else if (NULL_VALUE.equals(columnValue)) {
                decodedMap.put(columnNameObject, null);
            } else {
                decodedMap.put(columnNameObject, columnValue);
            }
        }
        t.stopAndLogTracer();
        return decodedMap;
    }
}
