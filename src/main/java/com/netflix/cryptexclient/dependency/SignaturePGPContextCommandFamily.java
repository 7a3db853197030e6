/*
 * Wraps one IPGPSignatureContext so that PGP signing and PGP public-key retrieval each run as an
 * NFDependencyCommand owned by CRYPTEX. The family holds the context, and its two factory methods
 * return fresh non-static inner commands that read that context when they run. Each run forwards
 * to signPGP or getPGPEncodedPublicKey and rethrows any exception as an NFDependencyException. The
 * message is prefixed "Communication Error: " for CryptexServiceCommunicationException and
 * "Cryptex Logic Error: " otherwise.
 */
package com.netflix.cryptexclient.dependency;

import com.netflix.cryptexclient.CryptexClientFactory;
import com.netflix.cryptexclient.CryptexServiceCommunicationException;
import com.netflix.cryptexclient.asymmetric.AsymmetricKeySet;
import com.netflix.cryptexclient.signature.pgp.IPGPSignatureContext;
import com.netflix.platform.dependencycommand.NFDependencyCommand;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo.CustomerImpact;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo.FallbackStyle;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;

public class SignaturePGPContextCommandFamily {
    
    /**
     * Assigned once by whichever constructor runs, and read by each command at run time, not when
     * the command is created.
     */
    private final IPGPSignatureContext context;
    
    public SignaturePGPContextCommandFamily(IPGPSignatureContext context) {
        this.context = context;
    }
    
    @Deprecated
    public SignaturePGPContextCommandFamily(AsymmetricKeySet keySet) {
        context = CryptexClientFactory.getPGPSignatureContext(keySet);
    }
    
    /**
     * Works like the key-set constructor, but also passes signingTimestamp on to
     * CryptexClientFactory.
     */
    @Deprecated
    public SignaturePGPContextCommandFamily(AsymmetricKeySet keySet, long signingTimestamp) {
        context = CryptexClientFactory.getPGPSignatureContext(keySet, signingTimestamp);
    }
    
    /**
     * The array is kept by reference until the command runs, so modifying it in between changes
     * what is signed.
     */
    public Signer newSigner(byte[] data) {
        return new Signer(data);
    }
    
    public PGPPublicKeyGetter newPGPPublicKeyGetter() {
        return new PGPPublicKeyGetter();
    }

    @NFDependencyCommandInfo(commandDetails = "Cryptex PGP Signature Generator.",
    fallbackStyle = FallbackStyle.NotProvided,
    fallbackDetails = "There is no fallback.",
    customerImpact = CustomerImpact.ServiceDisruption)
    public class Signer extends NFDependencyCommand<byte[]> {
        
        private final byte[] data;
        
        /**
         * Uses the same CryptexSign dependency key as the non-PGP signers.
         */
        private Signer(byte[] data) {
            super(CryptexDependencyOwner.CRYPTEX, 
                    CryptexDependencyKeys.CryptexSign.getNFDependencyKey());
            this.data = data;
        }

        @Override
        protected byte[] run() throws NFDependencyException {
            // The communication exception is caught first so it keeps its own prefix; any other
            // exception, checked or runtime, falls to the general clause and is wrapped with its
            // cause.
            try {
                return context.signPGP(data);
            } catch (CryptexServiceCommunicationException cce) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Signer.class, "Communication Error: " + cce.getMessage(), cce);
            } catch (Exception ex) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Signer.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
            }
        }
        
    }
    
    @NFDependencyCommandInfo(commandDetails = "Cryptex PGP Public Key Getter.",
    fallbackStyle = FallbackStyle.NotProvided,
    fallbackDetails = "There is no fallback.",
    customerImpact = CustomerImpact.ServiceDisruption)    
    public class PGPPublicKeyGetter extends NFDependencyCommand<byte[]> {
        
        /**
         * Takes no input and runs under the CryptexGet key.
         */
        private PGPPublicKeyGetter() {
            super(CryptexDependencyOwner.CRYPTEX, 
                    CryptexDependencyKeys.CryptexGet.getNFDependencyKey());
        }

        @Override
        protected byte[] run() throws NFDependencyException {
            try {
                return context.getPGPEncodedPublicKey();
            } catch (CryptexServiceCommunicationException cce) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, PGPPublicKeyGetter.class, "Communication Error: " + cce.getMessage(), cce);
            } catch (Exception ex) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, PGPPublicKeyGetter.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
            }
        }
        
    }

}
