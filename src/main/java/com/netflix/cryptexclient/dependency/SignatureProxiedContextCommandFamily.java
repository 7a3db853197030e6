/*
 * Wraps one ISignatureProxiedContext so that raw signing, raw verification, public-key retrieval
 * and listing of available keys each run as an NFDependencyCommand owned by CRYPTEX. Factory
 * methods return new non-static inner commands, which capture their arguments and read the
 * family's shared context when run. Each run calls one context method and rethrows any failure as
 * an NFDependencyException. The message is prefixed "Communication Error: " for
 * CryptexServiceCommunicationException and "Cryptex Logic Error: " for any other exception.
 */
package com.netflix.cryptexclient.dependency;

import com.netflix.cryptexclient.CryptexClientFactory;
import com.netflix.cryptexclient.CryptexServiceCommunicationException;
import com.netflix.cryptexclient.signature.PKSignatureAlg;
import com.netflix.cryptexclient.signature.proxy.ISignatureProxiedContext;
import com.netflix.platform.dependencycommand.NFDependencyCommand;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo.CustomerImpact;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo.FallbackStyle;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;

import java.util.List;

public class SignatureProxiedContextCommandFamily {
    
    /**
     * Fixed at construction and shared by every command this family creates.
     */
    private final ISignatureProxiedContext context;

    /**
     * Builds the context via CryptexClientFactory from an algorithm and a key name, rather than
     * from a key set as the other two families do.
     */
    @Deprecated
    public SignatureProxiedContextCommandFamily(PKSignatureAlg alg, String keyName) {
		this.context = CryptexClientFactory.getSignatureProxiedContext(alg, keyName);
	}

	public SignatureProxiedContextCommandFamily(ISignatureProxiedContext context) {
		this.context = context;
	}

	/**
	 * This family offers only raw signing. The array is stored by reference until the command
	 * runs.
	 */
	public RawSigner newRawSigner(byte[] data) {
		return new RawSigner(data);
	}


	/**
	 * The signature argument becomes the command's sigEnvelope and is checked with verifyRaw.
	 */
	public RawVerifier newRawVerifier(byte[] data, byte[] signature) {
		return new RawVerifier(data, signature);
	}

	public PublicKeyGetter newPublicKeyGetter() {
		return new PublicKeyGetter();
	}

	/**
	 * Returns a command whose result is the context's available key listing as a List<String>.
	 */
	public KeyLister newKeyLister() {
		return new KeyLister();
	}
	
	/**
	 * Signs through context.signRaw under the CryptexSign key; this family has no non-raw signer.
	 */
	@NFDependencyCommandInfo(commandDetails = "Cryptex Proxied Raw Signature Generator.",
    fallbackStyle = FallbackStyle.NotProvided,
    fallbackDetails = "There is no fallback.",
    customerImpact = CustomerImpact.ServiceDisruption)
	public class RawSigner extends NFDependencyCommand<byte[]> {
	    
	    private final byte[] data;

        private RawSigner(final byte[] data) {
            super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexSign.getNFDependencyKey());
            this.data = data;
        }

        @Override
        protected byte[] run() throws NFDependencyException {
            // Communication failures are caught first to keep their distinct message. Any other
            // exception, including unchecked ones, is wrapped with its cause attached.
            try {
                return context.signRaw(data);
            } catch (CryptexServiceCommunicationException cce) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, SignaturePGPContextCommandFamily.Signer.class, "Communication Error: " + cce.getMessage(), cce);
            } catch (Exception ex) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, SignaturePGPContextCommandFamily.Signer.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
            }
        }
	}

	/**
	 * Returns context.getEncodedPublicKey under the CryptexGet key and needs no per-call input.
	 */
	@NFDependencyCommandInfo(commandDetails = "Cryptex Proxied Public Key Getter.",
    fallbackStyle = FallbackStyle.NotProvided,
    fallbackDetails = "There is no fallback.",
    customerImpact = CustomerImpact.ServiceDisruption)
	public class PublicKeyGetter extends NFDependencyCommand<byte[]> {
	    
        private PublicKeyGetter() {
            super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexGet.getNFDependencyKey());
        }
        
        @Override
        protected byte[] run() throws NFDependencyException {
            try {
                return context.getEncodedPublicKey();
            } catch (CryptexServiceCommunicationException cce) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, SignaturePGPContextCommandFamily.PGPPublicKeyGetter.class, "Communication Error: " + cce.getMessage(), cce);
            } catch (Exception ex) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, SignaturePGPContextCommandFamily.PGPPublicKeyGetter.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
            }
        }
	}

	/**
	 * Returns verifyRaw's result for data against sigEnvelope under the CryptexSignVerify key. A
	 * failed call is thrown as an NFDependencyException, never turned into false.
	 */
	@NFDependencyCommandInfo(commandDetails = "Cryptex Proxied Raw Signature Verifier.",
    fallbackStyle = FallbackStyle.NotProvided,
    fallbackDetails = "There is no fallback.",
    customerImpact = CustomerImpact.ServiceDisruption)
	public class RawVerifier extends NFDependencyCommand<Boolean> {
	    
	    private final byte[] data, sigEnvelope;

        private RawVerifier(final byte[] data, final byte[] sigEnvelope) {
            super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexSignVerify.getNFDependencyKey());
            this.data = data;
            this.sigEnvelope = sigEnvelope;
        }

        @Override
        protected Boolean run() throws NFDependencyException {
            try {
                return context.verifyRaw(data, sigEnvelope);
            } catch (CryptexServiceCommunicationException cce) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, SignatureContextCommandFamily.Verifier.class, "Communication Error: " + cce.getMessage(), cce);
            } catch (Exception ex) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, SignatureContextCommandFamily.Verifier.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
            }
        }
	}

	/**
	 * Fetches the context's available key listing and shares the CryptexGet dependency key with
	 * PublicKeyGetter.
	 */
	@NFDependencyCommandInfo(commandDetails = "Cryptex Proxied Key Lister.",
    fallbackStyle = FallbackStyle.NotProvided,
    fallbackDetails = "There is no fallback.",
    customerImpact = CustomerImpact.ServiceDisruption)
	public class KeyLister extends NFDependencyCommand<List<String>> {

	    private KeyLister() {
            super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexGet.getNFDependencyKey());
        }
	    
	    @Override
        protected List<String> run() throws NFDependencyException {
            try {
                // The list is returned exactly as the context gives it, with no copying or
                // filtering here.
                return context.getAvailableKeyListing();
            } catch (CryptexServiceCommunicationException cce) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, SignaturePGPContextCommandFamily.PGPPublicKeyGetter.class, "Communication Error: " + cce.getMessage(), cce);
            } catch (Exception ex) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, SignaturePGPContextCommandFamily.PGPPublicKeyGetter.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
            }
        }
	}

}
