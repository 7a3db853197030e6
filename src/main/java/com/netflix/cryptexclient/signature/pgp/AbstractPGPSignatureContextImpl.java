/*
 * Produces detached OpenPGP signatures and a self-certified OpenPGP public key from an asymmetric
 * key pair that the key manager holds under the key set name. Both paths resolve the key
 * definition, get a crypto configuration for the optional hardware credentials, and wrap the
 * private key under the key ID of a public key built at a fixed creation time. Signing first
 * builds that public key through getPGPPublicKey, so each signature call loads the configuration
 * twice and also makes a fresh self-certification. Signature and certification times come from the
 * supplied time keeper, not the clock.
 */
package com.netflix.cryptexclient.signature.pgp;

import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.asymmetric.CryptexKeyPair;
import com.netflix.cryptexclient.core.CryptoConfigurations;
import com.netflix.cryptexclient.core.ICryptoConfiguration;
import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.exceptions.ThirdPartyCryptoException;
import com.netflix.cryptexclient.util.CryptexTimeKeeper;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * An abstract PGP signature implementation that may provide multiple access points
 * to the implementation for PGP signatures (Local or remote).
 */
public abstract class AbstractPGPSignatureContextImpl implements IPGPSignatureContext
{
    private static final ILog logger = LogManager.getLogger(AbstractPGPSignatureContextImpl.class);

    // Fixed creation timestamp used when building the PGP public key.
    private static final long KEY_CREATION_TIME = 1331686615650L;
    
    //Default pgp hash type
    public static final int DEFAULT_HASH_TYPE = PGPUtil.SHA1;
    
    private final String keySetName;
    private final CryptexTimeKeeper timeKeeper;
    /**
     * Holds only the fixed key creation date, while timeKeeper dates signatures and
     * certifications.
     */
    private final CryptexTimeKeeper keyTimeKeeper;
    private final IKeyManager keyManager;
    
    /**
     * The key itself is not looked up here but again on every operation, and timeKeeper is stored
     * unchecked even though signing and public key building both read it.
     */
    public AbstractPGPSignatureContextImpl(String keySetName, CryptexTimeKeeper timeKeeper, IKeyManager keyManager)
    {
        if(keySetName == null)
        {
            throw new IllegalArgumentException("Cannot use null key set");
        }
        if(keyManager == null){
            throw new IllegalArgumentException("Cannot use null Key Manager");
        }
        this.keyManager = keyManager;
        this.keySetName = keySetName;
        this.timeKeeper = timeKeeper;
        this.keyTimeKeeper = new CryptexTimeKeeper(KEY_CREATION_TIME);
    }
    
    @Override
    public byte[] signPGP(byte[] value)
    {
        // Null credentials make the configuration lookup use no hardware login.
        return signPGP(value,  DEFAULT_HASH_TYPE, null, null);
    }

    /**
     * Takes a PGPUtil hash constant and optional hardware credentials, and returns one encoded
     * signature packet; every failure ends in GeneralCryptexException or IllegalStateException, so
     * the result is never null.
     */
    public byte[] signPGP(byte[] value, int pgpHashType, String hwUser, String hwPassword)
    {   
        // Needed here only for its key ID and algorithm, but building it also runs a full
        // self-certification with the same credentials.
        PGPPublicKey pgpPublic = getPGPPublicKey(pgpHashType, hwUser, hwPassword);
        
        ICryptoConfiguration config = null;
        try{
            
            config = CryptoConfigurations.getCipherConfiguration(getKeyDefinition(), hwUser, hwPassword, null);
            logger.debugf("Config to string: %s", config.toString());
        }
        catch(ThirdPartyCryptoException e1)
        {
            logger.errorf("Error with hw credentials for user: %s", hwUser);
            // Any credential or configuration failure surfaces only as this message naming the
            // user.
            throw new GeneralCryptexException(String.format("Error with hw credentials for user: %s", hwUser));
        }
        // If we are here then all the relevant information was correct

        // Now do the same steps as in the getPublicKey to form a private key
        PrivateKey privKey = config.getPrivateKey(getKeyDefinition());
        // The key ID must match the public key's so that verifiers holding the exported key can
        // find the signing key.
        PGPPrivateKey pgpPrivate = new PGPPrivateKey(privKey, pgpPublic.getKeyID());
        
        ByteArrayOutputStream baos = null;
        BCPGOutputStream bOut = null;
        try 
        {      
            // The algorithm is the public key's, which getPGPPublicKey always sets to RSA_GENERAL,
            // and the provider is the one named by the configuration.
            PGPSignatureGenerator sGen = new PGPSignatureGenerator(pgpPublic.getAlgorithm(), pgpHashType , config.getSignatureProviderName());
            
            PGPSignatureSubpacketGenerator packetGen = new PGPSignatureSubpacketGenerator();
            // The signature creation time comes from the time keeper, not the current time.
            packetGen.setSignatureCreationTime(false, timeKeeper.getDate());
            
            // Hashed subpackets are covered by the signature, and the false flag above marks the
            // creation time as non-critical.
            sGen.setHashedSubpackets(packetGen.generate());
            
            // BINARY_DOCUMENT hashes the bytes exactly as given, with no line-ending
            // canonicalization, so a verifier must supply the same bytes.
            sGen.initSign(org.bouncycastle.openpgp.PGPSignature.BINARY_DOCUMENT, pgpPrivate);
            baos = new ByteArrayOutputStream();
            bOut = new BCPGOutputStream(baos);
            sGen.update(value);
            PGPSignature sig = sGen.generate();
            // Only the signature packet is written, with no copy of value, so the result is a
            // detached signature.
            sig.encode(bOut);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("Fatal error, could not find algorithm type for PGP public key signing: " + e.getMessage(), e);
        }
        catch (NoSuchProviderException e)
        {
            throw new IllegalStateException("Fatal error, could not find provider type for PGP public key signing: " + e.getMessage(), e);
        }
        catch (PGPException e)
        {
            logger.errorf("PGP Exception producing PGP signature with key [%s]", keySetName);
            throw new GeneralCryptexException("Unable to sign with PGP key " + keySetName, e);
        }
        catch (SignatureException e)
        {
            logger.errorf("Signature Exception producing PGP signature key [%s] during signing process", keySetName);
            throw new GeneralCryptexException("Unable to sign with PGP key " + keySetName, e);
        }
        catch (IOException e)
        {
            logger.errorf("Error converting PGP signature with key [%s] into encoded bytes -- IO Exception", keySetName);
            throw new GeneralCryptexException("Unable to create PGP signature for " + keySetName, e);
        }
        finally
        {
            if (bOut != null)
            {
                // Errors on close are ignored because the bytes are already held in memory, and
                // closing does not clear baos.
                try { bOut.close();  } catch (IOException ioe) { }
            }
        }
        
        // Reached only when the try block finished, since every catch throws.
        return baos.toByteArray();
    }

    @Override
    public byte[] getPGPEncodedPublicKey()
    {
        return getPGPEncodedPublicKey(DEFAULT_HASH_TYPE, null, null);
    }

    /**
     * The encoding carries the key packet plus the key set name user ID and its certification.
     */
    public byte[] getPGPEncodedPublicKey(int pgpHashType, String hwUser, String hwPassword)
    {
        
        try
        {
            return getPGPPublicKey(pgpHashType, hwUser, hwPassword).getEncoded();
        }
        catch (IOException ioe)
        {
            logger.errorf("Error converting PGP public key [%s] into encoded bytes -- IO Exception", keySetName);
            throw new GeneralCryptexException("Unable to create PGP byte encoded public key for " + keySetName, ioe);
        }
    }

    /**
     * Builds the key from the key definition's public half and self-signs it with the private half
     * taken through the configuration, returning the certified key.
     */
    public PGPPublicKey getPGPPublicKey(int pgpHashType, String hwUser, String hwPassword)
    {
        
        ICryptoConfiguration config = null;
        
        try{
            
            config = CryptoConfigurations.getCipherConfiguration(getKeyDefinition(), hwUser, hwPassword, null);
            logger.debugf("Config to string: %s", config.toString());
        }
        catch(ThirdPartyCryptoException e1)
        {
            logger.errorf("Error with hw credentials for user: %s", hwUser);
            throw new GeneralCryptexException(String.format("Error with hw credentials for user: %s", hwUser));
            
        }
        PrivateKey privKey = config.getPrivateKey(getKeyDefinition());
        // The public half comes straight from the key definition, so the credentials affect only
        // how the private key is reached.
        PublicKey pubKey = CryptexKeyPair.fromKeyDefinition(getKeyDefinition()).getPublicKey();
        PGPPublicKey pgpPublic;
        
        try
        {
            // The algorithm is fixed to RSA_GENERAL whatever key the definition holds, and the
            // fixed date keeps the key ID stable.
            pgpPublic = new PGPPublicKey(PGPPublicKey.RSA_GENERAL, pubKey, keyTimeKeeper.getDate());
        }
        catch (PGPException e)
        {
            logger.errorf("Error producing PGP public key [%s]", keySetName);
            throw new GeneralCryptexException("Unable to create PGP public key for " + keySetName, e);
        }
        PGPPrivateKey pgpPrivate = new PGPPrivateKey(privKey, pgpPublic.getKeyID());

        try
        {
            
            PGPSignatureGenerator keyGen = new PGPSignatureGenerator(pgpPublic.getAlgorithm(), pgpHashType, config.getSignatureProviderName());

            PGPSignatureSubpacketGenerator packetGen = new PGPSignatureSubpacketGenerator();
            // The certification creation time comes from the time keeper, not the current time.
            packetGen.setSignatureCreationTime(false, timeKeeper.getDate());
            
            keyGen.setHashedSubpackets(packetGen.generate());

            // Self-certify the key set name as the user id of the public key
            keyGen.initSign(org.bouncycastle.openpgp.PGPSignature.DEFAULT_CERTIFICATION, pgpPrivate);
            // Binds keySetName as the user ID, signed by the key's own private key.
            PGPSignature certification = keyGen.generateCertification(keySetName, pgpPublic);
            
            // addCertification returns a new key object rather than changing its argument, hence
            // the reassignment.
            pgpPublic = PGPPublicKey.addCertification(pgpPublic, keySetName, certification);
            
            return pgpPublic;
        }
        catch (PGPException e)
        {
            logger.errorf("Error producing PGP public key [%s]", keySetName);
            throw new GeneralCryptexException("Unable to create PGP public key for " + keySetName, e);
        }
        catch (SignatureException se)
        {
            logger.errorf("Error producing PGP public key [%s] during signing process", keySetName);
            throw new GeneralCryptexException("Unable to create PGP public key for " + keySetName, se);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("Fatal error, could not find algorithm type for PGP public key signing: " + e.getMessage(), e);
        }
        catch (NoSuchProviderException e)
        {
            throw new IllegalStateException("Fatal error, could not find provider type for PGP public key signing: " + e.getMessage(), e);
        }
    }

    /** 
     * Looks up the asymmetric key pair definition for this context's key set in the key manager.
     *
     * @return the key definition, never null
     */
    protected KeyDefinition getKeyDefinition()
    {
       
        // There is no caching, so one signPGP call repeats this lookup several times.
        KeyDefinition keyDef = keyManager.getKeyInfo(KeyType.ASYMMETRIC_KEY_PAIR, keySetName);
        
        if(keyDef  == null)
        {
            logger.errorf("Could not find key defintion in provided manager: %s", keySetName);
            throw new GeneralCryptexException("Got null key definition for " + keySetName);
        }
        
        return keyDef;
    }
    
    /**
     * Reads the sensitivity from a fresh key definition lookup on each call.
     */
    protected KeySensitivity getContextSensitivity()
    {
        return getKeyDefinition().getSensitivity();
    }

    protected String getKeySetName()
    {
        return keySetName;
    }
    
    protected CryptexTimeKeeper getTimeKeeper()
    {
        return timeKeeper;
    }
}
