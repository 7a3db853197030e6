/*
 * Holds one symmetric key record and converts it to and from a comma-separated line and a JSON
 * string. Instances come only from the nested Builder, which tracks the mandatory fields still
 * unset and refuses to build until none remain. A builder yields one instance and must be reset
 * before reuse. build(String) parses fields by their Field index and accepts shorter legacy lines,
 * while buildFromJson reads what toJsonString writes. externalize writes the comma form back, and
 * getSecretKeySpec decodes the stored base64 value into an AES key.
 */
package com.netflix.cryptexclient.core;

import com.netflix.cryptexclient.InvalidEncryptionKeyException;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.Arrays;
import java.util.EnumSet;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Symmetric key definition.
 */
public class KeyDefinition {
    /**
     * The comma-separated form neither writes nor reads a status, so definitions parsed from it
     * keep the ACTIVE default; only the JSON form carries it.
     */
    public static enum KeyStatus {
        ACTIVE,
        INACTIVE
    };

    /**
     * Each constant's index is its position in the comma-separated line and its name is its JSON
     * key. The indexes must match declaration order, because getMandatoryFields ranges over
     * declaration order while parsing uses index().
     */
    public static enum Field {
        keySetName(/* Index= */ 0),
        keyId(/* Index= */ 1),
        keyVersion(/* Index= */ 2),
        keyValue(/* Index= */ 3),
        sensitivity(/* Index= */ 4),
        keyType(/* Index= */ 5),
        keyName(/* Index= */ 6),
        timestamp(/* Index= */ 7),
        description(/* Index= */ 8),
        status(/* Index= */ 9);

        /**
         * Used as the regex for String.split and as the join separator; a comma has no special
         * regex meaning, so both agree.
         */
        public static final String FIELD_DELIMITER = ",";
        private final int fieldIndex;

        private Field(int fieldIndex) {
            this.fieldIndex = fieldIndex;
        }

        public int index() {
            return fieldIndex;
        }

        /**
         * Currently 10; externalize sizes its token array with it so the timestamp, description
         * and status slots exist even though they stay null.
         */
        public static int count() {
            return Field.values().length;
        }

        /**
         * The legacy line stops just before keyType, so this is 5: keySetName, keyId, keyVersion,
         * keyValue, sensitivity. build(String) rejects shorter lines, and a line of exactly this
         * length gets the ENCRYPTION_KEY type.
         */
        public static int legacyFieldSize() {
            return keyType.index();
        }

        /**
         * The range is inclusive, giving the seven fields keySetName through keyName, and it
         * returns a new set on each call, which the builder then mutates.
         */
        public static EnumSet<Field> getMandatoryFields() {
            return EnumSet.range(keySetName, keyName);
        }
    }

    private KeyType keyType;
    // base64 encoded value of the key itself.
    private String keyValue;
    private String keySetName;
    private String keyName;
    private Integer keyId;
    private Integer keyVersion;
    private String timestamp;
    private String description; // optional description for the key
    private KeyStatus status;

    private KeySensitivity sensitivity;

    /**
     * Only Builder.init calls this; the defaults make timestamp, description and status non-null
     * unless a setter later passes null.
     */
    private KeyDefinition() {
        this.timestamp = ""; // default to empty string
        this.description = ""; // default to empty string
        this.status = KeyStatus.ACTIVE; // By default, set status to active
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Creates a comma-separated string of the key definition fields
     */
    public String externalize() {
        // Slots 7 to 9 stay null, and StringUtils.join writes null elements as empty strings.
        // Example: set S, id 12, version 3, value AbC=, sensitivity Medium, a type whose getId()
        // is 1, and name N give "S,12,3,AbC=,1,1,N,,,".
        String[] tokens = new String[Field.count()];
        tokens[Field.keySetName.index()] = getKeySetName();
        // keyId is mandatory in the builder and setKeyId always stores a boxed int, so it is
        // non-null on any built instance.
        tokens[Field.keyId.index()] = getKeyId().toString();
        tokens[Field.keyVersion.index()] = Integer.toString(getKeyVersion());
        // A null key value becomes an empty field, which parseSecretKey reads back as null.
        tokens[Field.keyValue.index()] = getKeyValue();
        // Sensitivity and type are written as numeric codes, the ones build(String) parses back.
        // String.split then drops the three trailing empty fields, so the line reparses as seven
        // tokens.
        tokens[Field.sensitivity.index()] = Integer.toString(getSensitivity().getValue());
        tokens[Field.keyType.index()] = Integer.toString(getKeyType().getId());
        tokens[Field.keyName.index()] = getKeyName();
        // timestamp, description and status are left empty
        return StringUtils.join(tokens, Field.FIELD_DELIMITER);
    }

    /**
     * Unlike externalize, sensitivity and key type are written by enum name, and timestamp,
     * description and status are included; buildFromJson reads these same keys.
     */
    public String toJsonString() throws JSONException {
        JSONObject jsonObj = new JSONObject();

        jsonObj.put(Field.keySetName.name(), getKeySetName());
        jsonObj.put(Field.keyId.name(), getKeyId().intValue());
        jsonObj.put(Field.keyVersion.name(), getKeyVersion().intValue());
        jsonObj.put(Field.keyValue.name(), getKeyValue());
        jsonObj.put(Field.sensitivity.name(), getSensitivity().name());
        jsonObj.put(Field.keyType.name(), getKeyType().name());
        jsonObj.put(Field.keyName.name(), getKeyName());
        jsonObj.put(Field.timestamp.name(), getTimestamp());
        jsonObj.put(Field.description.name(), getDescription());
        jsonObj.put(Field.status.name(), getStatus().name());

        return jsonObj.toString();
    }

    /**
     * Fluent convenience Builder class for the KeyDefinition class. <br/>
     * Preferably get the builder instance from KeyDefinition.newBuilder().<br/>
     * By default, a KeyDefinition is not fully initialized. Always check
     * whether the builder is fully initialized <br/>
     * by calling isInitialized(), before attempting to create a KeyDefinition
     * instance or an exception will be thrown indicating<br/>
     * the list of uninitialized mandatory fields.
     */
    public static class Builder {
        private static final ILog logger = LogManager.getLogger(Builder.class);
        /**
         * Sampled once when the class loads, so later log level changes do not switch the masked
         * logging in build(String) on or off.
         */
        private static final boolean debug = logger.isDebugEnabled();

        /**
         * Mandatory fields not yet set; each mandatory setter removes its field, and build()
         * requires the set to be empty.
         */
        private EnumSet<Field> uninitializedFields;
        /**
         * Set to null by build() so the returned object cannot be changed through this builder
         * afterwards; checkInited guards every setter against that state.
         */
        private KeyDefinition instance = null;

        private Builder() {
            init();
        }

        /**
         * Discards the current instance and marks all seven mandatory fields unset again, so
         * nothing from an earlier configuration carries over.
         */
        public Builder reset() {
            init();
            return this;
        }

        private void init() {
            instance = new KeyDefinition();
            this.uninitializedFields = Field.getMandatoryFields();
        }

        private void checkInited() {
            if (instance == null) {
                throw new IllegalStateException(
                    "Method build() is already called. Create a new builder or call reset() first. ");
            }
        }

        /**
         * Example message: "The field keyName can't be null".
         */
        private void checkNotNull(Object o, Field field) {
            if (o == null) {
                throw new NullPointerException(String.format("The field %s can't be null", field));
            }
        }

        public Builder setKeyType(KeyType keyType) {
            checkInited();
            checkNotNull(keyType, Field.keyType);
            instance.keyType = keyType;

            this.uninitializedFields.remove(Field.keyType);
            return this;
        }

        /**
         * @param keyValue the key value as a B64-encoded string
         */
        public Builder setKeyValue(String keyValue) {
            checkInited();

            // A null value is accepted and still counts as set, which is how a blank key from
            // build(String) passes through build().
            instance.keyValue = keyValue;
            this.uninitializedFields.remove(Field.keyValue);
            return this;
        }

        public Builder setKeySetName(String keySetName) {
            checkInited();
            checkNotNull(keySetName, Field.keySetName);
            instance.keySetName = keySetName;

            // Copies the set name into keyName only while no name was given, so a later setKeyName
            // overrides it and an earlier setKeyName is kept.
            if (this.uninitializedFields.contains(Field.keyName)) {
                instance.keyName = keySetName;
                this.uninitializedFields.remove(Field.keyName);
            }

            this.uninitializedFields.remove(Field.keySetName);
            return this;
        }

        public Builder setKeyName(String keyName) {
            checkInited();
            checkNotNull(keyName, Field.keyName);
            instance.keyName = keyName;

            this.uninitializedFields.remove(Field.keyName);
            return this;
        }

        public Builder setKeyId(int keyId) {
            checkInited();
            checkNotNull(keyId, Field.keyId);
            instance.keyId = Integer.valueOf(keyId);

            this.uninitializedFields.remove(Field.keyId);
            return this;
        }

        public Builder setKeyVersion(int keyVersion) {
            checkInited();
            instance.keyVersion = Integer.valueOf(keyVersion);

            this.uninitializedFields.remove(Field.keyVersion);
            return this;
        }

        public Builder setSensitivity(KeySensitivity sensitivity) {
            checkInited();
            instance.sensitivity = sensitivity;

            this.uninitializedFields.remove(Field.sensitivity);
            return this;
        }

        /**
         * Sets the corresponding timestamp of this key definition field
         */
        public Builder setTimestamp(String timestamp) {
            checkInited();
            // The optional setters leave uninitializedFields alone, so build() never needs them.
            instance.timestamp = timestamp;
            return this;
        }

        /**
         * Sets the corresponding description of this key definition field
         */
        public Builder setDescription(String description) {
            checkInited();
            instance.description = description;
            return this;
        }

        /**
         * Sets the corresponding status of this key definition field
         */
        public Builder setKeyStatus(KeyStatus status) {
            checkInited();
            instance.status = status;
            return this;
        }

        /**
         * Only reports that each mandatory field was set, not what value it got; setKeyValue and
         * setSensitivity accept null.
         */
        public boolean isInitialized() {
            return uninitializedFields.isEmpty();
        }

        public KeyDefinition build() {
            checkInited();
            // Example: after only setKeySetName and setKeyId, the message lists keyVersion,
            // keyValue, sensitivity and keyType; keyName is absent because setKeySetName filled
            // it.
            if (!isInitialized()) {
                throw new IllegalStateException(String.format(
                    "A key definition is not fully intialized yet. You didn't set these fields: %s",
                    uninitializedFields.toString()));
            }

            KeyDefinition result = instance;
            instance = null; // To prevent reusing of the builder again by
            // keeping the state the same
            return result;
        }

        /**
         * Convenience method for building a <code>KeyDefinition</code> out of a comma-separated string of key defintion
         * fields.
         *
         * Fields have to appear in the same order as in the <code>Field</code> class
         */
        public KeyDefinition build(String keyDef) {
            // The key value is masked to its first and last character, so "AbCd==" logs as
            // "A****="; this split is separate so the masked copy is never parsed.
            if (debug) {
                String[] keyTokens = keyDef.split(Field.FIELD_DELIMITER);
                String keyValue = keyTokens[Field.keyValue.index()];

                if (!StringUtils.isEmpty(keyValue)) {
                    keyTokens[Field.keyValue.index()] = String.format("%s****%s", keyValue.substring(0, 1),
                        keyValue.substring(keyValue.length() - 1, keyValue.length()));
                }

                logger.debug("Building KeyDefinition instance out of the key definition string: "
                    + StringUtils.join(keyTokens, Field.FIELD_DELIMITER));
            }

            // String.split drops trailing empty strings but keeps empty ones in the middle, so
            // "S,12,3,,1" still has five tokens with an empty key value.
            String[] tokens = keyDef.split(Field.FIELD_DELIMITER);
            // Five tokens is the legacy layout; six or more carry a key type at index 5.
            if (tokens == null || tokens.length < Field.legacyFieldSize()) {
                throw new InvalidEncryptionKeyException(String.format(
                    "The key definition string %s is invalid. It should have at least %d fields. Tokens: %s",
                    keyDef, Field.count(), Arrays.toString(tokens)));
            }

            // Optional positions fall back by token count: the type defaults when there are
            // exactly five tokens, and the name falls back to the set name when there are fewer
            // than seven.
            KeyType keyType = parseKeyType(tokens);
            String keySetName = parseKeySetName(tokens);
            String keyName = parseKeyName(tokens);

            Integer keyId = parseKeyId(tokens);
            Integer keyVersion = parseKeyVersion(tokens);

            String key = parseSecretKey(tokens);
            KeySensitivity sensitivity = parseSensitivityLevel(tokens);

            // A fresh builder is used, so this builder's own state is untouched and checkInited
            // does not apply. The timestamp, description and status keep their defaults.
            // setKeyName runs after setKeySetName, so the parsed name replaces the copied set
            // name.
            return KeyDefinition.newBuilder()
                .setKeyType(keyType)
                .setKeyId(keyId.intValue())
                .setKeySetName(keySetName)
                .setKeyVersion(keyVersion.intValue())
                .setKeyValue(key)
                .setSensitivity(sensitivity)
                .setKeyName(keyName)
                .build();
        }

        /**
         * Parse KeyDefinition from a JSON string
         *
         * @param keyDef JSON string of {@link KeyDefinition}
         * @return parsed KeyDefinition object
         * @throws JSONException if the keyDef is not good format
         */
        public KeyDefinition buildFromJson(String keyDef) throws JSONException {
            // Every key, including timestamp, description and status, must be present, since
            // getString and getInt throw JSONException on a missing key.
            JSONObject jsonObj = new JSONObject(keyDef);
            String keySetName = jsonObj.getString(Field.keySetName.name());
            int keyId = jsonObj.getInt(Field.keyId.name());
            int keyVersion = jsonObj.getInt(Field.keyVersion.name());
            String keyValue = jsonObj.getString(Field.keyValue.name());
            // Uses the enum's implicit valueOf(String) by name, unlike the numeric valueOf(int)
            // the comma form uses; an unknown name throws IllegalArgumentException.
            KeySensitivity sensitivity = KeySensitivity.valueOf(jsonObj.getString(Field.sensitivity.name()));
            KeyType keyType = KeyType.valueOf(jsonObj.getString(Field.keyType.name()));
            String keyName = jsonObj.getString(Field.keyName.name());
            String timestamp = jsonObj.getString(Field.timestamp.name());
            String description = jsonObj.getString(Field.description.name());
            KeyStatus status = KeyStatus.valueOf(jsonObj.getString(Field.status.name()));

            return KeyDefinition.newBuilder()
                .setKeyType(keyType)
                .setKeyId(keyId)
                .setKeySetName(keySetName)
                .setKeyVersion(keyVersion)
                .setKeyValue(keyValue)
                .setSensitivity(sensitivity)
                .setKeyName(keyName)
                .setTimestamp(timestamp)
                .setDescription(description)
                .setKeyStatus(status)
                .build();
        }

        private KeySensitivity parseSensitivityLevel(String[] tokens) {
            KeySensitivity sensitivity;
            try {
                // The token is trimmed, so " 1 " gives Medium. A non-number becomes
                // InvalidEncryptionKeyException, but a number outside 0 to 2 makes
                // KeySensitivity.valueOf throw IllegalArgumentException, which this catch does not
                // wrap.
                sensitivity = KeySensitivity.valueOf(Integer.parseInt(tokens[Field.sensitivity.index()].trim()));
            } catch (NumberFormatException nfe) {
                logger.error("Sensitivity level '" + tokens[Field.sensitivity.index()] + "' is not a valid number");
                throw new InvalidEncryptionKeyException("Sensitivity level '" + tokens[Field.sensitivity.index()]
                    + "' is not a valid number", nfe);
            }

            return sensitivity;
        }

        private Integer parseKeyVersion(String[] tokens) {
            Integer keyVersion;
            try {
                // Values beyond the int range also raise NumberFormatException and are reported as
                // InvalidEncryptionKeyException.
                keyVersion = Integer.valueOf(tokens[Field.keyVersion.index()].trim());
            } catch (NumberFormatException nfe) {
                logger.error("Key version '" + tokens[Field.keyVersion.index()] + "' is not a valid number");
                throw new InvalidEncryptionKeyException("Key version '" + tokens[Field.keyVersion.index()]
                    + "' is not a valid number", nfe);
            }

            return keyVersion;
        }

        private Integer parseKeyId(String[] tokens) {
            Integer kid;
            try {
                kid = Integer.valueOf(tokens[Field.keyId.index()].trim());
            } catch (NumberFormatException nfe) {
                logger.error("Key is '" + tokens[Field.keyId.index()] + "' is not a valid number");
                throw new InvalidEncryptionKeyException("Key is '" + tokens[Field.keyId.index()]
                    + "' is not a valid number", nfe);
            }

            return kid;
        }

        private String parseKeySetName(String[] tokens) {
            return tokens[Field.keySetName.index()].trim();
        }

        private String parseKeyName(String[] tokens) {
            // A six-token line, the legacy fields plus a type, has no index 6, so the set name
            // stands in as the key name.
            if (tokens.length < Field.keyName.index() + 1) {
                // legacy format - no key name specified;
                // use key set name as the key name
                return parseKeySetName(tokens);
            }

            return tokens[Field.keyName.index()].trim();
        }

        private String parseSecretKey(String[] tokens) {
            String b64EncryptionKey = tokens[Field.keyValue.index()].trim();

            // A blank value gives null rather than an empty string, so getSecretKeySpec later
            // returns null. In debug mode the log line parses sensitivity early, so a bad
            // sensitivity token throws from here first.
            if (b64EncryptionKey == null || b64EncryptionKey.trim().length() == 0) {
                if (debug) {
                    logger.debug("Empty encryption key found while parsing key definition. Sensitivity: "
                        + parseSensitivityLevel(tokens));
                }

                return null;
            }
            return b64EncryptionKey;
        }

        private KeyType parseKeyType(String[] tokens) throws InvalidEncryptionKeyException {
            // Exactly five tokens means the legacy layout with no type field.
            if (tokens.length == Field.legacyFieldSize()) {
                // Backward compatibility: No Key type is defined. Default to
                // ENCRYPTION_KEY
                return KeyType.ENCRYPTION_KEY;
            }

            try {
                int typeId = Integer.parseInt(tokens[Field.keyType.index()].trim());
                // An id with no matching type comes back null and is rejected below, with a
                // message listing all KeyType values.
                KeyType keyType = KeyType.getById(typeId);

                if (keyType == null) {
                    String msg = String.format(
                        "The key id %d at position %d is not in valid range. Allowed values: %s", typeId,
                        Field.keyType.index(), Arrays.toString(KeyType.values()));
                    throw new InvalidEncryptionKeyException(msg);
                }
                return keyType;
            } catch (NumberFormatException e) {
                String msg = String.format("Key type %s is not a valid number. ", tokens[Field.keyType.index()]);
                logger.error(msg);
                throw new InvalidEncryptionKeyException(msg, e);
            }

        }
    }

    /**
     * CryptexB64.decodeToByteArray signals failure with null. The error reports only the value's
     * length, which keeps the key text out of the message.
     */
    private byte[] decodeB64EncryptionKey(String b64EncryptionKey) {
        byte[] keySpecBytes = CryptexB64.decodeToByteArray(b64EncryptionKey);
        if (keySpecBytes == null) {
            throw new InvalidEncryptionKeyException(String.format(
                "Unable to decode the key of length %d as a B64-encoded value", b64EncryptionKey.length()));
        }

        return keySpecBytes;
    }

    /**
     * Retrieve the key value as an AES secret key spec
     *
     * @return SecretKeySpec or null for access keys or when no key value is set.
     */
    public SecretKeySpec getSecretKeySpec() {
        // access keys don't contain a SecretKeySpec
        if (getKeyType() == KeyType.ACCESS_KEY || getKeyValue() == null) {
            // ACCESS_KEY definitions and those with no key value yield no key spec.
            return null;
        }

        SecretKeySpec secretKeySpec = null;
        if (keyValue != null) {
            byte[] keySpecBytes = decodeB64EncryptionKey(keyValue);
            // Any other key type is wrapped as an AES key spec from the decoded bytes.
            secretKeySpec = new SecretKeySpec(keySpecBytes, "AES");
        }
        return secretKeySpec;
    }

    public Integer getKeyVersion() {
        return keyVersion;
    }

    public KeySensitivity getSensitivity() {
        return sensitivity;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public String getKeySetName() {
        return keySetName;
    }

    public String getKeyName() {
        // The fallback to the set name applies only here; equals and hashCode compare the raw
        // keyName field.
        return keyName == null ? getKeySetName() : keyName;
    }

    public Integer getKeyId() {
        return keyId;
    }

    public Integer getVersion() {
        // Reads the same field as getKeyVersion.
        return keyVersion;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    /**
     * @return Timestamp
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * @return Description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return Status
     */
    public KeyStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("KeyDefinition [keyValue=");
        // Writes one x per key character, so a 24-character value shows as 24 x's and only its
        // length is exposed.
        builder.append(StringUtils.repeat("x", keyValue == null ? 0 : keyValue.length()));
        builder.append(", keyId=");
        builder.append(keyId);
        builder.append(", keySetName=");
        builder.append(keySetName);
        builder.append(", keyType=");
        builder.append(keyType);
        builder.append(", keyVersion=");
        builder.append(keyVersion);
        builder.append(", sensitivityLevel=");
        builder.append(sensitivity);
        builder.append(", keyName=");
        builder.append(keyName);
        builder.append(", timestamp=");
        builder.append(timestamp);
        builder.append(", description=");
        builder.append(description);
        builder.append(", status=");
        builder.append(status.name());
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Covers the same seven fields as equals and leaves out timestamp, description and status,
        // so definitions that differ only in those are equal and hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((keyId == null) ? 0 : keyId.hashCode());
        result = prime * result + ((keyName == null) ? 0 : keyName.hashCode());
        result = prime * result + ((keySetName == null) ? 0 : keySetName.hashCode());
        result = prime * result + ((keyType == null) ? 0 : keyType.hashCode());
        result = prime * result + ((keyValue == null) ? 0 : keyValue.hashCode());
        result = prime * result + ((keyVersion == null) ? 0 : keyVersion.hashCode());
        result = prime * result + ((sensitivity == null) ? 0 : sensitivity.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact class, so a subclass instance never equals a KeyDefinition.
        if (getClass() != obj.getClass())
            return false;
        KeyDefinition other = (KeyDefinition) obj;
        if (keyId == null) {
            if (other.keyId != null)
                return false;
        } else if (!keyId.equals(other.keyId))
            return false;
        if (keyName == null) {
            if (other.keyName != null)
                return false;
        } else if (!keyName.equals(other.keyName))
            return false;
        if (keySetName == null) {
            if (other.keySetName != null)
                return false;
        } else if (!keySetName.equals(other.keySetName))
            return false;
        if (keyType == null) {
            if (other.keyType != null)
                return false;
        } else if (!keyType.equals(other.keyType))
            return false;
        if (keyValue == null) {
            if (other.keyValue != null)
                return false;
        } else if (!keyValue.equals(other.keyValue))
            return false;
        if (keyVersion == null) {
            if (other.keyVersion != null)
                return false;
        } else if (!keyVersion.equals(other.keyVersion))
            return false;
        if (sensitivity == null) {
            if (other.sensitivity != null)
                return false;
        } else if (!sensitivity.equals(other.sensitivity))
            return false;
        return true;
    }
}
