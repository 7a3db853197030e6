package com.netflix.cryptexclient.core;

/**
 * The kind of key a {@link KeyDefinition} holds. The id is the number stored in the key-definition
 * string (its sixth field); a legacy string without that field holds an ENCRYPTION_KEY.
 */
public enum KeyType {
    ENCRYPTION_KEY(1), MAC_KEY(2), ASYMMETRIC_KEY_PAIR(3), ACCESS_KEY(4);

    private final int id;

    private KeyType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @return the key type with the given id, or null if there is none.
     */
    public static KeyType getById(int id) {
        for (KeyType t : values()) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }
}
