/*
 * Wraps one IPKSignatureContext so that signing, verifying and public-key lookup each run as an
 * NFDependencyCommand attributed to the CRYPTEX dependency owner. The outer object holds the
 * context. Each newX factory method builds a fresh non-static inner command, which captures the
 * caller's arguments and reaches the shared context through its enclosing instance. A command's
 * run forwards to the matching context method. It rethrows any failure as an NFDependencyException
 * whose message begins "Communication Error: " for CryptexServiceCommunicationException and
 * "Cryptex Logic Error: " for anything else.
 */
package com.netflix.cryptexclient.dependency;

import com.netflix.cryptexclient.CryptexClientFactory;
import com.netflix.cryptexclient.CryptexServiceCommunicationException;
import com.netflix.cryptexclient.asymmetric.AsymmetricKeySet;
import com.netflix.cryptexclient.signature.PKSignatureAlg;
import com.netflix.cryptexclient.signature.simple.IPKSignatureContext;
import com.netflix.platform.dependencycommand.NFDependencyCommand;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo.CustomerImpact;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo.FallbackStyle;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;

public class SignatureContextCommandFamily {
    
    /**
     * Either constructor sets this exactly once, and every command this family creates shares it.
     * Nothing checks it for null, so a null context shows up only when a command runs, as a
     * NullPointerException wrapped as a logic error.
     */
    private final IPKSignatureContext context;

	public SignatureContextCommandFamily(IPKSignatureContext context) { 
		this.context = context;
	}
	
	/**
	 * Builds the context itself from the algorithm and key set through CryptexClientFactory,
	 * instead of taking one ready-made.
	 */
	@Deprecated
	public SignatureContextCommandFamily(PKSignatureAlg alg, AsymmetricKeySet keySet) {
	    context = CryptexClientFactory.getPKSignatureContext(alg, keySet);
	}

	/**
	 * Each call returns a new command. The byte array is stored by reference, not copied, so any
	 * change the caller makes to it before the command runs changes what gets signed.
	 */
	public Signer newSigner(byte[] toSign) {
		return new Signer(toSign);
	}
	
	/**
	 * Takes the same input as newSigner, but the command calls signRaw on the context rather than
	 * sign.
	 */
	public RawSigner newRawSigner(byte[] toSign) {
		return new RawSigner(toSign);
	}
	
	/**
	 * sigEnvelope is the signature checked against data. Both arrays are kept by reference until
	 * the command runs.
	 */
	public Verifier newVerifier(byte[] data, byte[] sigEnvelope) {
		return new Verifier(data, sigEnvelope);
	}
	
	public RawVerifier newRawVerifier(byte[] data, byte[] sigEnvelope) {
		return new RawVerifier(data, sigEnvelope);
	}
	
	/**
	 * Takes no input; the key comes from the context this family was built with.
	 */
	public PublicKeyGetter newPublicKeyGetter() {
		return new PublicKeyGetter();
	}
	
	/**
	 * Signs one byte array with context.sign. Its command info annotation declares that no
	 * fallback is provided, so a failure in run surfaces as an NFDependencyException.
	 */
	@NFDependencyCommandInfo(commandDetails = "Cryptex Signature Generator.",
    fallbackStyle = FallbackStyle.NotProvided,
    fallbackDetails = "There is no fallback.",
    customerImpact = CustomerImpact.ServiceDisruption)
	public class Signer extends NFDependencyCommand<byte[]> {
	    
	    private final byte[] data;

	    /**
	     * The constructor is private, so only the enclosing family's factory methods create this
	     * command. It uses the same CryptexSign dependency key as RawSigner.
	     */
	    private Signer(final byte[] toSign) { 
	        super(CryptexDependencyOwner.CRYPTEX, 
	                CryptexDependencyKeys.CryptexSign.getNFDependencyKey());
	        this.data = toSign;
	    }

        @Override
        protected byte[] run() throws NFDependencyException {
            // CryptexServiceCommunicationException is caught before the general Exception clause
            // so communication failures keep their own message prefix. Every other exception,
            // checked or runtime, becomes a logic error with the original as its cause.
            try {
                return context.sign(data);
            } catch (CryptexServiceCommunicationException cce) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Signer.class, "Communication Error: " + cce.getMessage(), cce);
            } catch (Exception ex) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Signer.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
            }
        }
	    
	}
	
	/**
	 * Follows the same flow as Signer, differing only in calling signRaw, and shares the
	 * CryptexSign key.
	 */
	@NFDependencyCommandInfo(commandDetails = "Cryptex Raw Signature Generator.",
    fallbackStyle = FallbackStyle.NotProvided,
    fallbackDetails = "There is no fallback.",
    customerImpact = CustomerImpact.ServiceDisruption)
	public class RawSigner extends NFDependencyCommand<byte[]> {
	    
	    private final byte[] data;

	    private RawSigner(final byte[] toSign) { 
	        super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexSign.getNFDependencyKey());
	        this.data = toSign;
	    }
	    
        @Override
        protected byte[] run() throws NFDependencyException {
            try {
                return context.signRaw(data);
            } catch (CryptexServiceCommunicationException cce) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Signer.class, "Communication Error: " + cce.getMessage(), cce);
            } catch (Exception ex) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Signer.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
            }
        }
	}
	
	/**
	 * Returns the context's verification result for data against sigEnvelope under the
	 * CryptexSignVerify key. A failed call is thrown as an exception, never reported as false.
	 */
	@NFDependencyCommandInfo(commandDetails = "Cryptex Signature Verifier.",
    fallbackStyle = FallbackStyle.NotProvided,
    fallbackDetails = "There is no fallback.",
    customerImpact = CustomerImpact.ServiceDisruption)
	public class Verifier extends NFDependencyCommand<Boolean> {
	    
	    private final byte[] data, sigEnvelope;

        private Verifier(final byte[] data, final byte[] sigEnvelope) { 
            super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexSignVerify.getNFDependencyKey());
            this.data = data;
            this.sigEnvelope = sigEnvelope;
        }

        @Override
        protected Boolean run() throws NFDependencyException {
            try {
                return context.verify(data, sigEnvelope);
            } catch (CryptexServiceCommunicationException cce) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Verifier.class, "Communication Error: " + cce.getMessage(), cce);
            } catch (Exception ex) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Verifier.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
            }
        }
	    
	}
	
	/**
	 * Identical to Verifier except that it calls verifyRaw.
	 */
	@NFDependencyCommandInfo(commandDetails = "Cryptex Raw Signature Verifier.",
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
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Verifier.class, "Communication Error: " + cce.getMessage(), cce);
            } catch (Exception ex) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Verifier.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
            }
        }
	}
	
	/**
	 * Fetches the context's encoded public key under the CryptexGet key. It carries no per-call
	 * state, so instances differ only in their enclosing family.
	 */
	@NFDependencyCommandInfo(commandDetails = "Cryptex Public Key Getter",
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
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, PublicKeyGetter.class, "Communication Error: " + cce.getMessage(), cce);
            } catch (Exception ex) {
                throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, PublicKeyGetter.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
            }
        }
	    
	}

}
