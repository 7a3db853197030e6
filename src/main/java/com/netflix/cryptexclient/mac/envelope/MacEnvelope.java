package com.netflix.cryptexclient.mac.envelope;

import com.netflix.cryptexclient.EnvelopeType;
import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.crypto.common.asn1.UInt16;
import com.netflix.crypto.common.asn1.UInt32;
import com.netflix.crypto.common.asn1.UInt8;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * MAC envelope class.
 *
 */
public class MacEnvelope {

//MAC ::= SEQUENCE {
//    typeId        ENUM(MAC),    // 1 byte
//    version       INTEGER(0..255),    // 1 byte
//    keyId     INTEGER(0..65535),  // 2 bytes
//    keyVersion        INTEGER(0..65535), // 2 bytes
//    macSpecId     INTEGER(0..255),    // 1 byte
//    macValue  OCTET STRING,
//    crc32     INTEGER(0..4294967295) // 4 bytes
//}
  
    private UInt8 version;
    /**
     * Sizes follow the layout above: keyId and keyVersion are two bytes each, and macSpecId is one
     * byte.
     */
    private UInt16 keyId;
    private UInt16 keyVersion;
    private UInt8 macSpecId;
    private byte[] macValue;
    private UInt32 crc32;

    /**
     * A MAC envelope can only be instantiated by MAC envelope builder.
     */
    private MacEnvelope() {
    }
    
    /**
     * @return The type ID of the MAC envelope.
     */
    public UInt8 getTypeId() {
        // The type ID is not stored; every MacEnvelope reports the MAC type.
        return new UInt8(EnvelopeType.MAC.getId());
    }
    
    public int getTypeIdAsInt() {
        return EnvelopeType.MAC.getId();
    }

    /**
     * @return The version of the MAC envelope. It's an one-byte integer.
     */
    public UInt8 getVersion() {
        return new UInt8(version);
    }
    
    public int getVersionAsInt() {
        return version.toInt();
    }
    
    /**
     * @return The key ID of the MAC envelope. It's a two-byte integer.
     */
    public UInt16 getKeyId() {
        return new UInt16(keyId);
    }
    
    public int getKeyIdAsInt() {
        return keyId.toInt();
    }
    
    /**
     * @return The key version of the MAC envelope. It's a two-byte integer.
     */
    public UInt16 getKeyVersion() {
        return new UInt16(keyVersion);
    }
    
    public int getKeyVersionAsInt() {
        return keyVersion.toInt();
    }
    
    /**
     * @return The MAC specification ID used to get the MAC value.
     */
    public UInt8 getMacSpecId() {
        return new UInt8(macSpecId);
    }
    
    public int getMacSpecIdAsInt() {
        return macSpecId.toInt();
    }
    /**
     * @return The MAC value.
     */
    public byte[] getMacValue() {
        // Returns a copy, so changes made by the caller do not reach the envelope's bytes or the
        // CRC that covers them.
        final byte[] v = new byte[macValue.length];
        System.arraycopy(macValue, 0, v, 0, v.length);
        return v;
    }
    
    /**
     * @return The CRC32 of the envelope. It's a four-byte integer.
     */
    public UInt32 getCrc32() {
        return new UInt32(crc32);
    }
    
    public int getCrc32AsInt() {
        return crc32.toInt();
    }
    
    /**
     * @param protocol
     * @return A new builder for the given protocol.
     */
    public static Builder newBuilder(final MacEnvelopeProtocol protocol) {
        return new Builder(protocol);
    }

    /**
     * The builder class of {@link MacEnvelope}. It's not thread safe.
     * <p> 
     * Here is a sample how it's used for a mac envelope creation:
     * <p>
     * <code>
     * MacEnvelopeProtocol protocol = MacEnvelopeProtocol.getCurrentProtocol();
     * MacEnvelope.Builder builder = MacEnvelope.newBuilder(protocol);
     * MacEnvelope envelope = builder.setKeyId(...).setKeyVersion(...).setMacSpecId(...).setMacValue(...).build();
     * </code>
     * 
     */
    public static class Builder {
        
        /**
         * Null after build(); setters then throw NullPointerException until reset() makes a new
         * envelope.
         */
        private MacEnvelope envelope = null;
        private MacEnvelopeProtocol protocol;

        /**
         * The required fields of a mac envelope.
         *
         */
        public static enum RequiredField {
            /**
             * Removed from the pending set during init, so callers never set version themselves.
             */
            version, // set by the builder itself from the protocol
            keyId,
            keyVersion,
            macSpecId,
            macValue
        }
        
        /**
         * Lists the fields still unset; build() refuses while any remain. crc32 is not listed
         * because build() computes it.
         */
        private EnumSet<RequiredField> uninitializedFields;
        
            
        private void init(MacEnvelopeProtocol protocol) {
            this.protocol = protocol;
            this.envelope = new MacEnvelope();
            this.uninitializedFields = EnumSet.allOf(RequiredField.class);
            // Must come after the envelope and pending set are created, since setVersion writes
            // into both.
            setVersion();
        }
                
        private void checkNotNull(final Object o, final RequiredField field) {
            if(o == null) {
                throw new NullPointerException(String.format("The field %s can't be null", field));
            }
        }

        /**
         * Mac envelope Builder constructor.
         * 
         * @param protocol
         */
        public Builder(final MacEnvelopeProtocol protocol) {
            init(protocol);
        }
        
        /**
         * Protocol version is set to be the version of the enclosed protocol.
         *
         * @return The builder itself
         */
        private Builder setVersion() {
            envelope.version = new UInt8(protocol.getVersion());
            uninitializedFields.remove(RequiredField.version);
            return this;
        }
        
        /**
         * It resets all the initialized fields, i.e. putting the builder back to its original
         * settings. 
         * 
         * @return This builder itself.
         */
        public Builder reset() {
            // Keeps the same protocol and discards everything set so far, including a finished
            // build.
            init(this.protocol);
            return this;
        }
        
        /**
         * Mandatory
         * 
         * @param keyId
         * @return The builder itself
         */
        public Builder setKeyId(final int keyId) {
            // The int is boxed, so this check never throws; whether values outside 0..65535 are
            // rejected depends on UInt16.
            checkNotNull(keyId, RequiredField.keyId);
            envelope.keyId = new UInt16(keyId);
            uninitializedFields.remove(RequiredField.keyId);
            return this;
        }

        /**
         * Mandatory
         * 
         * @param keyVersion
         * @return The builder itself
         */
        public Builder setKeyVersion(final int keyVersion) {
            checkNotNull(keyVersion, RequiredField.keyVersion);
            envelope.keyVersion = new UInt16(keyVersion);
            uninitializedFields.remove(RequiredField.keyVersion);
            return this;
        }

        /**
         * Mandatory
         * 
         * @param macSpecId
         * @return The builder itself
         */
        public Builder setMacSpecId(final int macSpecId) {
            // Same boxing applies here; the value should be one of the one-byte MacSpec IDs.
            checkNotNull(macSpecId, RequiredField.macSpecId);
            envelope.macSpecId = new UInt8(macSpecId);
            uninitializedFields.remove(RequiredField.macSpecId);
            return this;
        }


        /**
         * Mandatory
         * 
         * @param value
         * @return The builder itself
         */
        public Builder setMacValue(final byte[] value) {
            checkNotNull(value, RequiredField.macValue);
            // Copies the caller's array, so later edits to it do not change the envelope. An empty
            // array is accepted.
            envelope.macValue = new byte[value.length];
            System.arraycopy(value, 0, envelope.macValue, 0, envelope.macValue.length);
            uninitializedFields.remove(RequiredField.macValue);
            return this;
        }

        /**
         * Method for testing whether this builder as initialized enough to build().
         * 
         * @return true if all required fields are set
         */
        public boolean isInitialized() {
            return uninitializedFields.isEmpty();
        }
        
        
        /**
         * Creates the mac envelope based upon the configuration of the fields. The builder
         * can't build again until {@link #reset()} is called.
         * 
         * @return The created envelope class
         */
        public MacEnvelope build() {
            // A null envelope means build() already ran on this builder.
            if(envelope == null) {
                throw new IllegalStateException("Method build() is already called. Create a new builder or call reset() first. ");
            }
            
            if(!isInitialized()) {
                throw new IllegalStateException(String.format("envelope is not fully intialized yet. You didn't set these fields: %s", this.uninitializedFields.toString()));
            }

            // calculate CRC
            try {            
            	// The CRC is computed last, after every field is set, because it covers the
            	// envelope contents.
            	envelope.crc32 = protocol.calculateCrc32(envelope);
            } catch(ASN1Exception e) {
                throw new IllegalStateException("CRC failed on build", e);
            }
            
            final MacEnvelope result = envelope;
            // Drops the reference so later setter calls cannot change the envelope that was just
            // returned.
            envelope = null;
            return result;
        }
    }

    
    /**
     * Convert mac envelope into string for debug purpose.
     * 
     * @return The string representation of mac envelope
     */
    @Override
    public String toString(){
      
      StringBuilder builder = new StringBuilder();
      
      builder.append("MacEnvelope [crc32=");
      builder.append(crc32);
      builder.append(", keyId=");
      builder.append(keyId);
      builder.append(", keyVersion=");
      builder.append(keyVersion);
      builder.append(", macSpecId=");
      builder.append(macSpecId);
      builder.append(", macValue=");
      // Prints the MAC bytes in full.
      builder.append(Arrays.toString(macValue));
      builder.append(", version=");
      builder.append(version);
      builder.append(", getTypeId()=");
      builder.append(this.getTypeId());
      builder.append("]");

      return builder.toString();
   }    
}
