/*
 * Wraps an IClientCryptoContext so that encrypt, decrypt, MAC verify, MAC generation, key wrap and
 * key unwrap each run as an NFDependencyCommand owned by CRYPTEX. A family is built around one
 * context, either passed in or created by the deprecated forPSK and forMGK factories. Each newX
 * method then returns a fresh inner command bound to that context and to its input. Every run
 * delegates to the matching context call and turns any Exception into an NFDependencyException,
 * prefixed "Communication Error:" for CryptexServiceCommunicationException and "Cryptex Logic
 * Error:" for everything else. All six commands register under the same CryptexTrustStoreOperation
 * dependency key.
 */
package com.netflix.cryptexclient.dependency;

import static com.netflix.cryptexclient.dependency.CryptexDependencyKeys.CryptexTrustStoreOperation;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientException;
import com.netflix.cryptexclient.CryptexClientFactory;
import com.netflix.cryptexclient.CryptexServiceCommunicationException;
import com.netflix.cryptexclient.IClientCryptoContext;
import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.platform.dependencycommand.NFDependencyCommand;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;

/**
 * The Cipher Context creation is handled by the CryptexClientFactory. Use this class to 
 * get a version of a Cipher Context that handles common failure cases.
 */
public class CryptexTruststoreContextCommandFamily {
	/**
	 * Shared by every command this family creates. The command classes are inner (non-static)
	 * classes that read it through the enclosing instance, and it is never reassigned after
	 * construction.
	 */
	private final IClientCryptoContext context;
	
	/**
	 * Create a command family for the given cipher context
	 * 
	 * @param context the cipher context the commands delegate to
	 */
	public CryptexTruststoreContextCommandFamily(IClientCryptoContext context) {
		// Stored as given, with no null check. A null context only shows up when a command runs,
		// where the NullPointerException is caught by the general Exception handler and reported
		// as a Cryptex Logic Error.
		this.context = context;
	}
	
	/**
	 * Use this method to determine the type of cipher context
	 * @return the class of the actual context
	 */
	public Class<?> getContextType() {return context.getClass(); }
	
	/**
	 * Creates a Cipher Context for the given parameters
	 * @param hwKeyName Reference handle for proper HW-SK
	 * @param cipherSpec specification of the cipher to be used
	 * @param b64Pke Base64 encoded PSK
	 * @param macSpec specification of the MAC to be used
	 * @param b64Pkh Base64 encoded PSK for the MAC
	 * @param envelopeVersion the version of the envelope to be generated
	 * @throws CryptexClientException
	 */
	@Deprecated
	public static CryptexTruststoreContextCommandFamily forPSK(String hwKeyName, CipherSpec cipherSpec, String b64Pke, MacSpec macSpec, String b64Pkh, int envelopeVersion) throws CryptexClientException {
		// The context is created here, outside any command, so a failure reaches the caller as
		// CryptexClientException rather than as an NFDependencyException.
		return new CryptexTruststoreContextCommandFamily(CryptexClientFactory.getPreSharedKeyContext(hwKeyName, cipherSpec, b64Pke, macSpec, b64Pkh, envelopeVersion));
	}
	
	/**
	 * Creates a Cipher Context for the given parameters
	 * @param modelGroupKeyName Reference handle for proper Model Group Key
	 * @param cipherSpec specification of the cipher to be used
	 * @param macSpec specification of the MAC to be used
	 * @param esn the ESN to be used for Cryptex service authentication purposes
	 * @param envelopeVersion the version of the envelope to be generated
	 * @throws CryptexClientException
	 */
	@Deprecated
	public static CryptexTruststoreContextCommandFamily forMGK(String modelGroupKeyName, CipherSpec cipherSpec, MacSpec macSpec, String esn, int envelopeVersion) throws CryptexClientException {
		// Same pattern as forPSK: the factory builds a model-group-key context up front and the
		// family only wraps it, passing esn and envelopeVersion through unchanged.
		return new CryptexTruststoreContextCommandFamily(CryptexClientFactory.getModelGroupKeyContext(modelGroupKeyName, cipherSpec, macSpec, esn, envelopeVersion));
	}	

	/**
	 * Each call returns a new command instance. The plaintext array is kept by reference, so
	 * changes the caller makes to it before the command runs change what is encrypted.
	 */
	public Encrypter newEncrypter(byte[] plaintext)  {
		return new Encrypter(plaintext);
	}
	public Decrypter newDecrypter(byte[] ciphertext) {
		return new Decrypter(ciphertext);
	}
	/**
	 * Both arrays are held by reference until run hands them to context.verify.
	 */
	public Verifier newVerifier(byte[] message, byte[] mac) {
		return new Verifier(message, mac);
	}
	public Generator newGenerator(byte[] message) {
		return new Generator(message);
	}
	/**
	 * The strategy is not checked here; it is handed to context.wrap only when the command runs.
	 */
	public Wrapper newWrapper(byte[] plainKey, KeyWrapStrategy keyWrapStrategy) {
		return new Wrapper(plainKey, keyWrapStrategy);
	}
	public Unwrapper newUnwrapper(byte[] wrappedKey, KeyWrapStrategy keyWrapStrategy) {
		return new Unwrapper(wrappedKey, keyWrapStrategy);
	}
	
	/**
	 * Declares no fallback and a service-disruption impact; run supplies no default value, so
	 * every failure leaves it as an NFDependencyException.
	 */
	@NFDependencyCommandInfo(
			  commandDetails = "Cryptex Truststore Encrypt.",
			  fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
			  fallbackDetails = "There is no fallback.",
			  customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
			)
	public class Encrypter extends NFDependencyCommand<byte[]> {
		private final byte[] plaintext;
		
		private Encrypter(byte[] plaintext) {
			// The owner and dependency key given to the base class are identical for all six
			// truststore commands, so the key does not tell them apart; the class passed to
			// NFDependencyException in run is what names the operation.
			super(CryptexDependencyOwner.CRYPTEX, CryptexTrustStoreOperation.getNFDependencyKey());
			this.plaintext = plaintext;
		}

		@Override
		protected byte[] run() throws NFDependencyException {
			// Handlers are tried in order, so placing the communication handler first is what
			// gives service communication failures their own message prefix.
			try {
				return context.encrypt(plaintext);
			}
			catch (CryptexServiceCommunicationException cce) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Encrypter.class, "Communication Error: " + cce.getMessage(), cce);
			}
			catch (Exception ex) {
				// Catches every other checked or unchecked exception from the context and keeps it
				// as the cause, so the original stack trace stays reachable from the
				// NFDependencyException.
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Encrypter.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
			}
		}

	}
	
	@NFDependencyCommandInfo(
			  commandDetails = "Cryptex Truststore Decrypt.",
			  fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
			  fallbackDetails = "There is no fallback.",
			  customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
			)
	public class Decrypter extends NFDependencyCommand<byte[]> {
		private final byte[] ciphertext;
		
		private Decrypter(byte[] ciphertext) {
			super(CryptexDependencyOwner.CRYPTEX, CryptexTrustStoreOperation.getNFDependencyKey());
			this.ciphertext = ciphertext;
		}
		@Override
		protected byte[] run() throws NFDependencyException {
			try {
				// Uses the same context instance as the Encrypter commands from this family.
				return context.decrypt(ciphertext);
			}
			catch (CryptexServiceCommunicationException cce) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Decrypter.class, "Communication Error: " + cce.getMessage(), cce);
			}
			catch (Exception ex) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Decrypter.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
			}
		}
	}
	
	@NFDependencyCommandInfo(
			   commandDetails = "Cryptex Truststore Mac Verify.",
			   fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
			    fallbackDetails = "There is no fallback.",
			   customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
			)
	public class Verifier extends NFDependencyCommand<Boolean> {
		private final byte[] message;
		private final byte[] mac;
		
		private Verifier(byte[] message, byte[] mac) {
			super(CryptexDependencyOwner.CRYPTEX, CryptexTrustStoreOperation.getNFDependencyKey());
			this.message = message;
			this.mac = mac;
		}

		@Override
		protected Boolean run() throws NFDependencyException {
			try {
				// The verify result is returned as the command's value; only thrown exceptions are
				// converted, so a returned false passes through unchanged.
				return context.verify(message, mac);
			}
			catch (CryptexServiceCommunicationException cce) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Verifier.class, "Communication Error: " + cce.getMessage(), cce);
			}
			catch (Exception ex) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Verifier.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
			}
		}

	}
	
	@NFDependencyCommandInfo(
			   commandDetails = "Cryptex Truststore Mac Generation.",
			   fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
			    fallbackDetails = "There is no fallback.",
			   customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
			)
	public class Generator extends NFDependencyCommand<byte[]> {
		public byte[] message;
		
		private Generator(byte[] message) {
			super(CryptexDependencyOwner.CRYPTEX, CryptexTrustStoreOperation.getNFDependencyKey());
			this.message = message;
		}

		@Override
		protected byte[] run() throws NFDependencyException {
			try {
				// Produces a MAC through context.getMac on the shared context, the counterpart of
				// Verifier's context.verify.
				return context.getMac(message);
			}
			catch (CryptexServiceCommunicationException cce) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Generator.class, "Communication Error: " + cce.getMessage(), cce);
			}
			catch (Exception ex) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Generator.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
			}
		}

	}
	
	@NFDependencyCommandInfo(
			   commandDetails = "Cryptex Truststore Key Wrapper.",
			   fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
			    fallbackDetails = "There is no fallback.",
			   customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
			)
	public class Wrapper extends NFDependencyCommand<byte[]> {
		private final byte[] plaintextKey;
		private final KeyWrapStrategy keyWrapStrategy;
		
		private Wrapper(byte[] plaintextKey, KeyWrapStrategy keyWrapStrategy) {
			super(CryptexDependencyOwner.CRYPTEX, CryptexTrustStoreOperation.getNFDependencyKey());
			this.plaintextKey = plaintextKey;
			this.keyWrapStrategy = keyWrapStrategy;
		}

		@Override
		protected byte[] run() throws NFDependencyException {
			try {
				// The strategy travels with each call here, whereas the IKeyWrapContext used by
				// KeyWrapContextCommandFamily takes only the key bytes.
				return context.wrap(plaintextKey, keyWrapStrategy);
			}
			catch (CryptexServiceCommunicationException cce) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Wrapper.class, "Communication Error: " + cce.getMessage(), cce);
			}
			catch (Exception ex) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Wrapper.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
			}
		}

	}	
	
	@NFDependencyCommandInfo(
			   commandDetails = "Cryptex Truststore Key Unwrapper.",
			   fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
			    fallbackDetails = "There is no fallback.",
			   customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
			)
	public class Unwrapper extends NFDependencyCommand<byte[]> {
		private final byte[] wrappedKey;
		private final KeyWrapStrategy keyWrapStrategy;
		
		private Unwrapper(byte[] wrappedKey, KeyWrapStrategy keyWrapStrategy) {
			super(CryptexDependencyOwner.CRYPTEX, CryptexTrustStoreOperation.getNFDependencyKey());
			this.wrappedKey = wrappedKey;
			this.keyWrapStrategy = keyWrapStrategy;
		}

		@Override
		protected byte[] run() throws NFDependencyException {
			try {
				// The strategy given to newUnwrapper is passed straight to context.unwrap together
				// with the wrapped bytes.
				return context.unwrap(wrappedKey, keyWrapStrategy);
			}
			catch (CryptexServiceCommunicationException cce) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Unwrapper.class, "Communication Error: " + cce.getMessage(), cce);
			}
			catch (Exception ex) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, Unwrapper.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
			}
		}

	}	
}
