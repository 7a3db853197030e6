/*
 * Binds a MAC spec and a named MAC key set to an IMac delegate taken from the factory registered
 * for that spec. The key definition is looked up from the key manager at construction; if it is
 * missing, each getDelegate call repeats the lookup until it succeeds, and the delegate is
 * initialized once the key is known. Keys of High sensitivity are rejected with
 * UnsupportedOperationException at either point. makeMacEnvelope wraps a computed MAC with the key
 * id, key version and MAC spec id.
 */
package com.netflix.cryptexclient.mac;

import com.netflix.cryptexclient.UnsupportedKeySetException;
import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.mac.envelope.InvalidMacEnvelopeException;
import com.netflix.cryptexclient.mac.envelope.MacEnvelope;
import com.netflix.cryptexclient.mac.envelope.MacEnvelopeProtocol;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

public class AbstractLocalMacContext {

    private static final ILog logger = LogManager.getLogger(AbstractLocalMacContext.class);
    /**
     * Captured once when the class loads; later changes to the log level do not affect these
     * checks.
     */
    private static final boolean debug = logger.isDebugEnabled();

    private MacSpec macSpec;
    private String macKeySetName;
    private IMac delegate;
    /**
     * Null until a key definition is found; once non-null, the delegate has been initialized with
     * it.
     */
    private KeyDefinition keyInfo = null;
    private IKeyManager keyManager;

    public AbstractLocalMacContext(MacSpec macSpec, String macKeyName, IKeyManager keyManager) throws MacException {
        this.macSpec = macSpec;
        this.macKeySetName = macKeyName;
        this.keyManager = keyManager;

        this.delegate = getMacInstance(macSpec);

        keyInfo = keyManager.getKeyInfo(MacKeySet.getType(), macKeyName);

        if (keyInfo != null) {
            if (debug) {
                logger.debug(String.format("The key info for MAC key %s is found.", macKeyName));
            }
            // The delegate is initialized before the sensitivity check below, but a High key makes
            // the constructor throw, so no context is returned with it.
            delegate.init(keyInfo);
        } else {
            if (debug) {
                logger.info(String.format("The key info for MAC key %s is not found. Will try to find it later when needed. ", macKeyName));
            }
        }

        if (keyInfo != null && keyInfo.getSensitivity() == KeySensitivity.High) {
            throw new UnsupportedOperationException("MAC operations for highly sensitive keys are not implemented yet. ");
        }

    }

    /**
     * Returns a fresh IMac from the factory registered for the spec; an unregistered spec fails
     * with MacException listing the supported specs.
     */
    private IMac getMacInstance(MacSpec macSpec) throws MacException {
        IMacFactory factory = MacFactories.getInstance().getMacFactory(macSpec);

        if (factory == null) {
            throw new MacException(String.format("Unsupported MacSpec: %s. Currently supported MacSpecs: %s ", macSpec, MacFactories.getInstance().getSupportedMacSpecs()));
        }

        return factory.getMacInstance();
    }


    public final MacSpec getMacSpec() {
        return this.macSpec;
    }


    public final MacKeySet getMacKey() {
        return MacKeySet.valueOf(this.macKeySetName);
    }


    /**
     * Returns the MAC, loading and initializing its key first if it was not found at construction.
     */
    public final IMac getDelegate() throws MacException {

        if (this.keyInfo == null) {
            this.keyInfo = this.keyManager.getKeyInfo(MacKeySet.getType(), this.macKeySetName);
            if (this.keyInfo == null) {
                throw new UnsupportedKeySetException(String.format("Can't find key definition for MAC key %s", this.macKeySetName));
            }
            // keyInfo is cleared again so a rejected key does not count as loaded; each later call
            // repeats the lookup and the rejection.
            if (this.keyInfo.getSensitivity() == KeySensitivity.High) {
                this.keyInfo = null;
                throw new UnsupportedOperationException("MAC operations for highly sensitive keys are not implemented yet. ");
            }

            this.delegate.init(keyInfo);
        }

        return delegate;
    }


    /**
     * get the key that is associated with this context.
     */
    public final KeyDefinition getKeyInfo() {
        return keyInfo;
    }

    /**
     * Needs a loaded key: getKeyInfo() is dereferenced without a null check, so call getDelegate
     * first if the key was not found at construction. Encoding errors are rethrown as MacException
     * with the envelope in the message.
     */
    protected final byte[] makeMacEnvelope(byte[] mac) throws MacException {

        MacEnvelope envelope = MacEnvelope.newBuilder(MacEnvelopeProtocol.getCurrentProtocol())
                .setKeyId(getKeyInfo().getKeyId())
                .setKeyVersion(getKeyInfo().getKeyVersion())
                .setMacSpecId(getMacSpec().getMacSpecId())
                .setMacValue(mac)
                .build();

        try {
            return MacEnvelopeProtocol.encode(envelope);
        } catch (InvalidMacEnvelopeException e) {
            throw new MacException("Failed to encode the MAC envelope. The envelope:  " + envelope, e);
        }

    }

}
