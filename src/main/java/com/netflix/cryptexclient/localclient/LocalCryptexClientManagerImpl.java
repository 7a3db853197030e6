/*
 * Builds local implementations of each kind of crypto context: symmetric cipher, MAC, model-group
 * and pre-shared key, public-key and PGP signature, asymmetric cipher, key wrap and random. Many
 * of them get the shared in-memory key manager singleton. The manager itself holds no state, and
 * every factory call returns a new context. The keyed cipher overloads all funnel into the
 * three-argument form, which validates its arguments and builds a LocalCipherContextImpl with
 * eager key resolution. Proxied signatures and the working application id are not supported and
 * throw, and shutdown does nothing.
 */
package com.netflix.cryptexclient.localclient;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientException;
import com.netflix.cryptexclient.CryptexClientInjectableFactory;
import com.netflix.cryptexclient.ICipherContext;
import com.netflix.cryptexclient.IClientCryptoContext;
import com.netflix.cryptexclient.ICryptexClientManager;
import com.netflix.cryptexclient.KeySet;
import com.netflix.cryptexclient.asymmetric.AsymmetricKeySet;
import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionAlg;
import com.netflix.cryptexclient.asymmetric.encryption.engine.IAsymmetricCipherContext;
import com.netflix.cryptexclient.asymmetric.encryption.engine.LocalAsymmetricCipherContextImpl;
import com.netflix.cryptexclient.keywrap.IKeyWrapContext;
import com.netflix.cryptexclient.keywrap.impl.LocalKeyWrapContextImpl;
import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;
import com.netflix.cryptexclient.mac.IMacContext;
import com.netflix.cryptexclient.mac.IMacSimpleContext;
import com.netflix.cryptexclient.mac.LocalMacContextImpl;
import com.netflix.cryptexclient.mac.LocalMacSimpleContextImpl;
import com.netflix.cryptexclient.mac.MacException;
import com.netflix.cryptexclient.mac.MacKeySet;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.cryptexclient.random.BasicRandomContextImpl;
import com.netflix.cryptexclient.random.IRandomContext;
import com.netflix.cryptexclient.signature.PKSignatureAlg;
import com.netflix.cryptexclient.signature.pgp.IPGPSignatureContext;
import com.netflix.cryptexclient.signature.pgp.LocalPGPSignatureContextImpl;
import com.netflix.cryptexclient.signature.proxy.ISignatureProxiedContext;
import com.netflix.cryptexclient.signature.simple.IPKSignatureContext;
import com.netflix.cryptexclient.signature.simple.LocalPKSignatureContextImpl;
import com.netflix.cryptexclient.util.CryptexTimeKeeper;

public class LocalCryptexClientManagerImpl implements ICryptexClientManager {

    /* (non-Javadoc)
     * @see com.netflix.cryptexclient.ICryptexClientManager#getCipherContextInstance()
     */
    public ICipherContext getCipherContextInstance() {
        // The no-argument form returns the base context, which has no key set or cipher spec.
        return new BasicCipherContextImpl();
    }

    /* (non-Javadoc)
     * @see com.netflix.cryptexclient.ICryptexClientManager#getCipherContextInstance(com.netflix.cryptexclient.KeySet)
     */
    public ICipherContext getCipherContextInstance( KeySet keySet ) {
        // Uses the factory's default cipher spec, and through the next overload a null version.
        return getCipherContextInstance( keySet, CryptexClientInjectableFactory.DEFAULT_CIPHER_SPEC );
    }

    /* (non-Javadoc)
     * @see com.netflix.cryptexclient.ICryptexClientManager#getCipherContextInstance(com.netflix.cryptexclient.KeySet, com.netflix.cryptexclient.CipherSpec)
     */
    public ICipherContext getCipherContextInstance( KeySet keySet, CipherSpec cipherSpec ) {
        // A null version lets the key manager's lookup pick the version during resolution.
        return getCipherContextInstance( keySet, cipherSpec, null );
    }

    /* (non-Javadoc)
     * @see com.netflix.cryptexclient.ICryptexClientManager#getCipherContextInstance(com.netflix.cryptexclient.KeySet, com.netflix.cryptexclient.CipherSpec, java.lang.Integer)
     */
    public ICipherContext getCipherContextInstance( KeySet keySet, CipherSpec cipherSpec, Integer version ) {
        // Argument-specific null checks come first. The context is then built from the key set's
        // name with lazy init off, so a key set with no loaded keys throws from this call rather
        // than at first use.
        if ( keySet == null ) {
            throw new NullPointerException( "keySet argument can't be null" );
        }
        if ( cipherSpec == null ) {
            throw new NullPointerException( "cipherSpec argument can't be null" );
        }
        return new LocalCipherContextImpl( keySet.name(), cipherSpec, version );
        
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.netflix.cryptexclient.ICryptexClientManagerInfo#getMajorVersion()
     */
    public int getMajorVersion() {
        // Together with getMinorVersion this reports a fixed version of 0.2.
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.netflix.cryptexclient.ICryptexClientManagerInfo#getMinorVersion()
     */
    public int getMinorVersion() {
        return 2;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Produces, for example, the fully qualified class name followed by " version: (0, 2)";
        // getClass() gives the runtime class, so a subclass prints its own name.
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getName());
        builder.append(" version: (");
        builder.append(getMajorVersion());
        builder.append(", ");
        builder.append(getMinorVersion());
        builder.append(")");
        return builder.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.netflix.cryptexclient.ICryptexClientManagerInfo#getName()
     */
    public String getName() {
        // Unlike toString, this always names this class, even when called on a subclass.
        return LocalCryptexClientManagerImpl.class.getName();
    }

    /* (non-Javadoc)
     * @see com.netflix.cryptexclient.ICryptexClientManager#getMacContextInstance(com.netflix.cryptexclient.mac.MacSpec, com.netflix.cryptexclient.mac.MacKeySet)
     */
    public IMacContext getMacContextInstance( MacSpec macSpec, MacKeySet macKey ) throws MacException {
        // Both arguments are checked before the enum name of macKey is passed on.
        if ( macSpec == null ) {
            throw new NullPointerException( "The argument macSpec can't be null" );
        }
        if ( macKey == null ) {
            throw new NullPointerException( "The argument macKey can't be null" );
        }
        // Each call builds a new MAC context on the shared in-memory key manager.
        return new LocalMacContextImpl( macSpec, macKey.name(), InMemoryKeyManagerImpl.getInstance() );
    }

    /* (non-Javadoc)
     * @see com.netflix.cryptexclient.ICryptexClientManager#getMacSimpleContextInstance(com.netflix.cryptexclient.mac.MacSpec, com.netflix.cryptexclient.mac.MacKeySet)
     */
    public IMacSimpleContext getMacSimpleContextInstance( MacSpec macSpec, MacKeySet macKey )
            throws MacException {
        if ( macSpec == null ) {
            throw new NullPointerException( "The argument macSpec can't be null" );
        }
        if ( macKey == null ) {
            throw new NullPointerException( "The argument macKey can't be null" );
        }
        // Same checks and key manager as the plain MAC factory, but builds the simple MAC context.
        return new LocalMacSimpleContextImpl( macSpec, macKey.name(), InMemoryKeyManagerImpl.getInstance() );
    }

    /* (non-Javadoc)
     * @see com.netflix.cryptexclient.ICryptexClientManager#getModelGroupKeyContext(java.lang.String, com.netflix.cryptexclient.CipherSpec, com.netflix.cryptexclient.mac.MacSpec, java.lang.String, int, java.lang.String, java.lang.String)
     */
    public IClientCryptoContext getModelGroupKeyContext( String modelGroupKeyName, CipherSpec cipherSpec, 
            MacSpec macSpec, String esn, int envelopeVersion, String hwUser, String hwPassword ) 
        throws CryptexClientException {
        // No null checks here, unlike the cipher and MAC factories; every argument goes straight
        // to the constructor.
        return new LocalModelGroupKeyContextImpl( modelGroupKeyName, cipherSpec, macSpec, esn, envelopeVersion, hwUser, hwPassword );
    }

    /* (non-Javadoc)
     * @see com.netflix.cryptexclient.ICryptexClientManager#getPresharedKeyContext(java.lang.String, com.netflix.cryptexclient.CipherSpec, java.lang.String, com.netflix.cryptexclient.mac.MacSpec, java.lang.String, int, java.lang.String, java.lang.String)
     */
    public IClientCryptoContext getPresharedKeyContext( String hwKeyName, CipherSpec cipherSpec, 
            String b64Kpe, MacSpec macSpec, String b64Kph, int envelopeVersion, String hwUser, String hwPassword ) 
        throws CryptexClientException {

        // The Base64 key strings and credentials are passed through unchanged.
        return new LocalPreSharedKeyContextImpl( hwKeyName, cipherSpec, b64Kpe, macSpec, b64Kph, envelopeVersion, hwUser, hwPassword );
    }

    @Override
    public IPKSignatureContext getPKSignatureContext(PKSignatureAlg alg, AsymmetricKeySet keySet) {
        // A null keySet fails with NullPointerException at getKeyName(); the algorithm is not
        // checked here.
        return new LocalPKSignatureContextImpl( keySet.getKeyName(), alg, InMemoryKeyManagerImpl.getInstance() );
    }

    @Override
    public ISignatureProxiedContext getProxiedSignatureContext(PKSignatureAlg alg, String keyName) {
        // Always throws, so callers in local mode cannot obtain a proxied signature context.
        throw new IllegalStateException("Proxied Signature Context not supported in local mode");
    }

    @Override
    public IPGPSignatureContext getPGPSignatureContext(AsymmetricKeySet keySet, CryptexTimeKeeper timeKeeper) {
        // The time keeper is passed through unchanged to the PGP context.
        return new LocalPGPSignatureContextImpl(keySet.getKeyName(), timeKeeper, InMemoryKeyManagerImpl.getInstance());
    }

    @Override
    public IRandomContext getRandomContextInstance() {
        // Random contexts need no key, so no key manager is supplied.
        return new BasicRandomContextImpl();
    }

    /*
     * NO-OP
     */
    @Override
    public void shutdown() {
        // NO-OP
    }

    /* (non-Javadoc)
     * @see com.netflix.cryptexclient.ICryptexClientManager#getWorkingAppID()
     */
    public String getWorkingAppID() {
        // Always throws, since local mode has no working application id.
        throw new UnsupportedOperationException( "Local Implementations do not have a working Application ID" );
    }

	@Override
	public IAsymmetricCipherContext getAsymmetricCipherContext(
			AsymmetricEncryptionAlg alg, AsymmetricKeySet keySet) {
		// A null keySet fails with NullPointerException at getKeyName().
		return new LocalAsymmetricCipherContextImpl( keySet.getKeyName(), alg, InMemoryKeyManagerImpl.getInstance() );
	}

	@Override
	public IKeyWrapContext getKeyWrapContext(KeyWrapStrategy strategy, 
			KeySet keySet) {
		// The key wrap strategy and the key set's name go to a new context on the shared in-memory
		// key manager; a null keySet fails at getKeyName().
		return new LocalKeyWrapContextImpl( keySet.getKeyName(), strategy, InMemoryKeyManagerImpl.getInstance() );
	}

}
