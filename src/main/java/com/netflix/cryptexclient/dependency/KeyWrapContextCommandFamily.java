/*
 * Exposes the wrap, unwrap, raw wrap and raw unwrap operations of an IKeyWrapContext as
 * NFDependencyCommands owned by CRYPTEX. One family holds one context, either passed in or created
 * by the deprecated constructor from a KeyWrapStrategy and KeySet. Each newX method returns a
 * fresh inner command that reads that context when it runs. Each run turns any Exception into an
 * NFDependencyException naming the command class, prefixed "Communication Error:" for
 * CryptexServiceCommunicationException and "Cryptex Logic Error:" otherwise. Wrap and raw wrap
 * report under the CryptexWrap key, and unwrap and raw unwrap under CryptexUnwrap.
 */
package com.netflix.cryptexclient.dependency;

import static com.netflix.cryptexclient.dependency.CryptexDependencyKeys.CryptexUnwrap;
import static com.netflix.cryptexclient.dependency.CryptexDependencyKeys.CryptexWrap;

import com.netflix.cryptexclient.CryptexClientFactory;
import com.netflix.cryptexclient.CryptexServiceCommunicationException;
import com.netflix.cryptexclient.KeySet;
import com.netflix.cryptexclient.keywrap.IKeyWrapContext;
import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;
import com.netflix.platform.dependencycommand.NFDependencyCommand;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;

public class KeyWrapContextCommandFamily {
	/**
	 * No strategy is passed per call, because wrap and unwrap take only bytes. Whatever strategy
	 * applies comes from the context itself, and every inner command reads this same field.
	 */
	private final IKeyWrapContext context;
		
	/**
	 * Creates a Key Wrapping Context for the given parameters
	 * @param strategy - the key wrap strategy the context will be initialized with
	 * @param keySet - used with helper protocol
	 */
	@Deprecated
	public KeyWrapContextCommandFamily(KeyWrapStrategy strategy, KeySet keySet) {
		// The factory call runs in the constructor, so a failure building the context reaches the
		// caller directly instead of through a command.
		this.context =  CryptexClientFactory.getKeyWrapContext(strategy, keySet);
	}
	
	public KeyWrapContextCommandFamily(IKeyWrapContext context) {
		this.context = context;
	}
	
	/**
	 * Each call returns a new command, and the array is held by reference until run.
	 */
	public Wrapper newWrapper(byte[] plaintext) {
		return new Wrapper(plaintext);
	}
	public Unwrapper newUnwrapper(byte[] wrappedtext) {
		return new Unwrapper(wrappedtext);
	}
	/**
	 * The raw variants route to wrapRaw and unwrapRaw on the same context but share the
	 * CryptexWrap and CryptexUnwrap keys with the non-raw commands. The dependency key alone
	 * therefore does not distinguish raw from non-raw calls.
	 */
	public RawWrapper newRawWrapper(byte[] plaintext) {
		return new RawWrapper(plaintext);
	}
	public RawUnwrapper newRawUnwrapper(byte[] rawWrapped) {
		return new RawUnwrapper(rawWrapped);
	}

	@NFDependencyCommandInfo(
			commandDetails = "Cryptex Key Wrapper.",
			fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
			fallbackDetails = "There is no fallback.",
			customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
			)
	public class Wrapper extends NFDependencyCommand<byte[] > {
		private final byte[] plaintext;

		private Wrapper(byte[] plaintext) {
			super(CryptexDependencyOwner.CRYPTEX, CryptexWrap.getNFDependencyKey());
			this.plaintext = plaintext;
		}

		@Override
		protected byte[] run() throws NFDependencyException {
			try {
				return context.wrap(plaintext);
			}
			catch (CryptexServiceCommunicationException cce) {
				// The qualified name identifies this family's Wrapper, which is distinct from the
				// same-named command in CryptexTruststoreContextCommandFamily of the same package.
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, KeyWrapContextCommandFamily.Wrapper.class, "Communication Error: " + cce.getMessage(), cce);
			}
			catch (Exception ex) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, KeyWrapContextCommandFamily.Wrapper.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
			}
		}
	}
	@NFDependencyCommandInfo(
			commandDetails = "Cryptex Key Unwrapper.",
			fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
			fallbackDetails = "There is no fallback.",
			customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
			)
	public class Unwrapper extends NFDependencyCommand<byte[] > {
		private final byte[] wrapped;

		private Unwrapper(byte[] wrapped) {
			super(CryptexDependencyOwner.CRYPTEX, CryptexUnwrap.getNFDependencyKey());
			this.wrapped = wrapped;
		}

		@Override
		protected byte[] run() throws NFDependencyException {
			try {
				// Delegates to the shared context; errors are split into communication and logic
				// failures as in Wrapper.
				return context.unwrap(wrapped);
			}
			catch (CryptexServiceCommunicationException cce) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, KeyWrapContextCommandFamily.Unwrapper.class, "Communication Error: " + cce.getMessage(), cce);
			}
			catch (Exception ex) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, KeyWrapContextCommandFamily.Unwrapper.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
			}
		}
	}	
	
	@NFDependencyCommandInfo(
			commandDetails = "Cryptex Raw Key Wrapper.",
			fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
			fallbackDetails = "There is no fallback.",
			customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
			)
	public class RawWrapper extends NFDependencyCommand<byte[] > {
		private final byte[] plaintext;

		private RawWrapper(byte[] plaintext) {
			super(CryptexDependencyOwner.CRYPTEX, CryptexWrap.getNFDependencyKey());
			this.plaintext = plaintext;
		}

		@Override
		protected byte[] run() throws NFDependencyException {
			try {
				// Calls wrapRaw instead of wrap, and otherwise handles errors exactly as Wrapper
				// does.
				return context.wrapRaw(plaintext);
			}
			catch (CryptexServiceCommunicationException cce) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, KeyWrapContextCommandFamily.RawWrapper.class, "Communication Error: " + cce.getMessage(), cce);
			}
			catch (Exception ex) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, KeyWrapContextCommandFamily.RawWrapper.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
			}
		}
	}
	
	@NFDependencyCommandInfo(
			commandDetails = "Cryptex Raw Key Unwrapper",
			fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
			fallbackDetails = "There is no fallback.",
			customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
			)
	public class RawUnwrapper extends NFDependencyCommand<byte[] > {
		private final byte[] rawWrapped;

		private RawUnwrapper(byte[] rawWrapped) {
			super(CryptexDependencyOwner.CRYPTEX, CryptexUnwrap.getNFDependencyKey());
			this.rawWrapped = rawWrapped;
		}
		@Override
		protected byte[] run() throws NFDependencyException {
			try {
				// Calls unwrapRaw, reporting under the same CryptexUnwrap key that Unwrapper uses.
				return context.unwrapRaw(rawWrapped);
			}
			catch (CryptexServiceCommunicationException cce) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, KeyWrapContextCommandFamily.RawUnwrapper.class, "Communication Error: " + cce.getMessage(), cce);
			}
			catch (Exception ex) {
				throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, KeyWrapContextCommandFamily.RawUnwrapper.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
			}
		}
		
	}
}
