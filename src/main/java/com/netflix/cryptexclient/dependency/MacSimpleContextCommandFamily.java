/*
 * Runs MAC generation and MAC verification against one IMacSimpleContext as NFDependencyCommands
 * owned by CRYPTEX. The context is supplied directly or built by the deprecated constructor from a
 * MacSpec and MacKeySet. newGenerator and newVerifier then create inner commands that read it when
 * they run. Generation reports under the CryptexMacGenerate key and verification under
 * CryptexMacVerify. Both turn any Exception into an NFDependencyException with a communication or
 * logic error prefix.
 */
package com.netflix.cryptexclient.dependency;

import static com.netflix.cryptexclient.dependency.CryptexDependencyKeys.CryptexMacGenerate;
import static com.netflix.cryptexclient.dependency.CryptexDependencyKeys.CryptexMacVerify;

import com.netflix.cryptexclient.CryptexClientFactory;
import com.netflix.cryptexclient.CryptexServiceCommunicationException;
import com.netflix.cryptexclient.mac.IMacSimpleContext;
import com.netflix.cryptexclient.mac.MacException;
import com.netflix.cryptexclient.mac.MacKeySet;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.platform.dependencycommand.NFDependencyCommand;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;

public class MacSimpleContextCommandFamily {
	/**
	 * Every Generator and Verifier created by this family reads this single context through the
	 * enclosing instance.
	 */
	private final IMacSimpleContext simpleContext;
	
	public MacSimpleContextCommandFamily(IMacSimpleContext simpleContext) {
		this.simpleContext = simpleContext;
	}
	
	/**
	 * Creates a MAC Context that can be used for external digest generation only (that is not part of a envelope)
	 * @param macSpec the MAC spec for this external mac operation
	 * @param macKey the mac key set used for the digest
	 * @throws MacException 
	 */
	@Deprecated
	public MacSimpleContextCommandFamily(MacSpec macSpec, MacKeySet macKey)  throws MacException
	{
		// This constructor declares MacException, so a failure building the context is a checked
		// exception at construction rather than a command failure.
		simpleContext = CryptexClientFactory.getMacSimpleContext( macSpec, macKey);
	}
	
	/**
	 * data and macEnvelope are held by reference and handed together to simpleContext.verify when
	 * the command runs.
	 */
	public Verifier newVerifier(byte[] data, byte[] macEnvelope) {
		return new Verifier(data, macEnvelope);
	}
	public Generator newGenerator(byte[] data) {
		return new Generator(data);
	}
	
	@NFDependencyCommandInfo(
			commandDetails = "Cryptex Mac Generator.",
			fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
			fallbackDetails = "There is no fallback.",
			customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
			)
	public class Generator extends NFDependencyCommand<byte[]> {
		private final byte[] data;

		private Generator(byte[] data) {
			// Generation gets its own dependency key, separate from the key used by verification.
			super(CryptexDependencyOwner.CRYPTEX, CryptexMacGenerate.getNFDependencyKey());
			this.data = data;
		}
		@Override
		protected byte[] run() throws NFDependencyException {
			try {
				// The digest bytes become the command's value. The truststore family's Generator
				// instead calls getMac on a full crypto context.
				return simpleContext.digest(data);
			}
			catch (CryptexServiceCommunicationException cce) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, MacSimpleContextCommandFamily.Generator.class, "Communication Error: " + cce.getMessage(), cce);
			}
			catch (Exception ex) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, MacSimpleContextCommandFamily.Generator.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
			}
		}
		
	}
	@NFDependencyCommandInfo(
			commandDetails = "Cryptex Mac Verifier",
			fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
			fallbackDetails = "There is no fallback.",
			customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
			)
	public class Verifier extends NFDependencyCommand<Boolean> {
		private final byte[] data;
		private final byte[] macEnvelope;

		private Verifier(byte[] data, byte[] macEnvelope) {
			// Reports under CryptexMacVerify, so verification is tracked apart from generation.
			super(CryptexDependencyOwner.CRYPTEX, CryptexMacVerify.getNFDependencyKey());
			this.data = data;
			this.macEnvelope = macEnvelope;
		}
		
		@Override
		protected Boolean run() throws NFDependencyException {
			try {
				// A returned false passes through as the result; only thrown exceptions become
				// NFDependencyException.
				return simpleContext.verify(data, macEnvelope);
			}
			catch (CryptexServiceCommunicationException cce) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, MacSimpleContextCommandFamily.Verifier.class, "Communication Error: " + cce.getMessage(), cce);
			}
			catch (Exception ex) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, MacSimpleContextCommandFamily.Verifier.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
			}
		}
		
	}
}
