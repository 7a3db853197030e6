/*
 * Carries the fields that describe an encryption envelope: envelope version, key version, key set
 * name and cipher spec name. It is a payload whose root element is named "encryptionEnvelope"
 * through the XStream alias, and toString lists all four values.
 */
package com.netflix.cryptexclient.wsclient.domain;

import com.netflix.niws.IPayload;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("encryptionEnvelope")
public class EncryptionEnvelopeResponse implements IPayload {
    
   private String keySetName;
    
    private String cipherSpecName;
    /**
     * The int fields default to 0 and the String fields to null until set, so toString prints "0"
     * and "null" for any unset value.
     */
    private int envelopeVersion;
    private int keyVersion;
    
    public int getKeyVersion() {
        return keyVersion;
    }
    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }
    public String getKeySetName() {
        return keySetName;
    }
    public void setKeySetName(String keySetName) {
        this.keySetName = keySetName;
    }
    public String getCipherSpecName() {
        return cipherSpecName;
    }
    public void setCipherSpecName(String cipherSpecName) {
        this.cipherSpecName = cipherSpecName;
    }
    public int getEnvelopeVersion() {
        return envelopeVersion;
    }
    
    public void setEnvelopeVersion(int version) {
        this.envelopeVersion = version;
    }
    
    public String toString() {
        return "envelope version: " + envelopeVersion + ", key version: " + keyVersion + ", key set name: " + keySetName + ", cipher spec. name: " + cipherSpecName;
    }
}
