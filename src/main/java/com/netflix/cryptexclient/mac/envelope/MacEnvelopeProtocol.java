package com.netflix.cryptexclient.mac.envelope;

import com.netflix.cryptexclient.EnvelopeType;
import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.crypto.common.asn1.Buffer;
import com.netflix.crypto.common.asn1.UInt32;
import com.netflix.crypto.common.asn1.UInt8;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The MAC envelope protocol. 
 * <b>Note: The intentional {@link MacEnvelopeProtocol#registerProtocol(MacEnvelopeProtocol)} 
 * is only allowed to be invoked when loading the protocol definition by {@link MacEnvelopeProtocol#getProtocol(UInt8)}
 * or {@link MacEnvelopeProtocol#getCurrentProtocol()}. <b>
 * 
 */
public abstract class MacEnvelopeProtocol {
    private static final ILog logger = LogManager.getLogger(MacEnvelopeProtocol.class);
    private static final boolean isInfoEnabled = logger.isLevelEnabled(LogManager.Level.INFO);
    
    /**
     * Filled when protocol classes load; there is no synchronisation, so registration is meant to
     * finish during class initialisation.
     */
    private static final Map<UInt8, MacEnvelopeProtocol> protocols = new HashMap<UInt8, MacEnvelopeProtocol>();
    /**
     * Declared after protocols, logger and isInfoEnabled so that all three exist if loading the
     * version-01 class registers it through registerProtocol.
     */
    private static final MacEnvelopeProtocol currentProtocol = MacEnvelopeProtocol01.getInstance();

    /**
     * Registers the given envelope protocol version for decoding given version data.
     * It's only intend to be only called during the loading of protocol classes in order to be
     * available to decode the version data.
     * 
     */
    protected static void registerProtocol(final MacEnvelopeProtocol protocol) {
        // The first protocol registered for a version wins; later ones are only logged.
        if (protocols.containsKey(protocol.getVersion())) {
            logger.warn(String.format("A MacEnvelopeProtocol of version %d is already registered. Ignoring this protocol %s", protocol
                    .getVersion().toInt(), protocol.getClass().getName()));
        }
        else {
            protocols.put(protocol.getVersion(), protocol);
            if(isInfoEnabled) {
                logger.info(String.format("MacEnvelopeProtocol %s is registered for version %d", protocol.getClass().getName(), protocol
                    .getVersion().toInt()));
            }
        }
    }

    /**
     * Retrieve the protocol implementation for the given version field.
     * 
     * @param version
     */
    public static MacEnvelopeProtocol getProtocol(final UInt8 version) {
        // Null for an unregistered version; decode turns that into
        // UnsupportedMacEnvelopeException.
        return protocols.get(version);
    }

    /**
     * @return The current mac protocol.
     */
    public static MacEnvelopeProtocol getCurrentProtocol() {
        return currentProtocol;
    }

    /**
     * Decodes an envelope according to the protocol version.
     * 
     * @param envelope
     * @return The mac envelope
     * @throws {@link ASN1Exception} 
     */
    public static MacEnvelope decode(final byte[] envelope) throws ASN1Exception {
       // Reads the type byte and then the version byte; the version-specific decode gets the
       // buffer positioned just after the version, at keyId.
       Buffer in = new Buffer(envelope);
       UInt8 typeId = in.nextUInt8();
       
       if (typeId.toInt() != EnvelopeType.MAC.getId()) {
           throw new UnsupportedMacEnvelopeException(String.format("Envelope type ID %d is not for MAC envelope. Expected: %d", typeId.toInt(), EnvelopeType.MAC.getId()));
       }
       
       UInt8 version = in.nextUInt8();
        final MacEnvelopeProtocol protocol = getProtocol(version);
        if (protocol == null) {
            throw new UnsupportedMacEnvelopeException(String.format("Envelope version %d is not supported. ", version.toInt()));
        }

        return protocol.decode(in);
    }
    
    /**
     * Encode the given envelope into an array of bytes.
     * 
     * @param envelope
     * @return The encoded envelope
     * @throws InvalidMacEnvelopeException  If there is error in the envelope encoding
     *  
     */
    public static byte[] encode(final MacEnvelope envelope) throws InvalidMacEnvelopeException {
    	// check that envelope is of the same version as the protocol
        
      if (envelope.getVersionAsInt() != MacEnvelopeProtocol.getCurrentProtocol().getVersion().toInt()) {
           // Any registered version can be decoded, but only the current version can be encoded.
           // An envelope built with another protocol is rejected here.
           throw new InvalidMacEnvelopeException(String.format("Encoding can only be done by protocol of current version %d while the envelope is of version %d", 
                                                               MacEnvelopeProtocol.getCurrentProtocol().getVersion().toInt(), envelope.getVersionAsInt()));
        }
        
        if(envelope.getTypeIdAsInt() != EnvelopeType.MAC.getId()) {
            throw new InvalidMacEnvelopeException(String.format("The mac envelope must be of type %s with type id %d, but its type ID is %d", 
                                                                EnvelopeType.MAC, EnvelopeType.MAC.getId(), envelope.getTypeIdAsInt()));
        }
        
        // A new Buffer each call, so encodes share no output state.
        return MacEnvelopeProtocol.getCurrentProtocol().encode(new Buffer(), envelope).toByteArray();
    }

    /**
     * @return The version supported by this protocol.
     */
    public abstract UInt8 getVersion();

    
    
    /**
     * Decode an envelope payload.
     * 
     * @param input
     * @return The envelope data class
     * @throws {@link ASN1Exception} 
     */
    public abstract MacEnvelope decode(final Buffer input) throws InvalidMacEnvelopeException;

    /**
     * Encode an envelope.
     * 
     * @param out
     * @param envelope
     * @return The output buffer 
     * @throws {@link ASN1Exception} 
     */
    public abstract Buffer encode(final Buffer out, final MacEnvelope envelope) throws InvalidMacEnvelopeException;
    
    /**
     * Calculates the CRC32 of the given envelope
     * 
     * @param envelope
     * @return CRC32
     * @throws ASN1Exception
     */
    public abstract UInt32 calculateCrc32(final MacEnvelope envelope) throws ASN1Exception;
}
