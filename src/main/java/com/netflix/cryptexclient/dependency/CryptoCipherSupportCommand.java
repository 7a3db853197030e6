/*
 * Runs one legacy decrypt of a String ciphertext as an NFDependencyCommand under the
 * CryptexDecrypt key, delegating to an ICryptoCipherSupport. The support object is either supplied
 * or, through the deprecated constructor, taken from a cipher context built from a KeySet and
 * CipherSpec. run turns any Exception into an NFDependencyException, with a separate message
 * prefix for service communication failures.
 */
package com.netflix.cryptexclient.dependency;

import static com.netflix.cryptexclient.dependency.CryptexDependencyKeys.CryptexDecrypt;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientFactory;
import com.netflix.cryptexclient.CryptexServiceCommunicationException;
import com.netflix.cryptexclient.ICryptoCipherSupport;
import com.netflix.cryptexclient.KeySet;
import com.netflix.platform.dependencycommand.NFDependencyCommand;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;

@NFDependencyCommandInfo(
	    commandDetails = "Cryptex decrypt command (legacy customer tokens only)",
	    fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
	    fallbackDetails = "There is no fallback.",
	    customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
)
/**
 * Legacy way of handling Cipher Support.
 */
public class CryptoCipherSupportCommand extends NFDependencyCommand<String>{
	private final ICryptoCipherSupport supportImpl;	
	private final String cipherText;
	
	public CryptoCipherSupportCommand(String toDecrypt, ICryptoCipherSupport supportImpl) {
		super(CryptexDependencyOwner.CRYPTEX, CryptexDecrypt.getNFDependencyKey());
		this.cipherText = toDecrypt;
		this.supportImpl = supportImpl;
	}
	
	@Deprecated
	public CryptoCipherSupportCommand(KeySet keySet, CipherSpec cipherSpec, String toDecrypt) {
		super(CryptexDependencyOwner.CRYPTEX, CryptexDecrypt.getNFDependencyKey());
		this.cipherText = toDecrypt;
		// The cipher context is built during construction, so any failure there propagates from
		// the constructor unwrapped, not from run.
		supportImpl = CryptexClientFactory.getCipherContext(cipherSpec, keySet).getCryptoSupport();
	}
	
	@Override
	protected String run() throws NFDependencyException {
		try {
			return supportImpl.decrypt(cipherText);
		}
		catch (CryptexServiceCommunicationException cce) {
			throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, CryptoCipherSupportCommand.class, "Communication Error: " + cce.getMessage(), cce);
		}
		catch (Exception ex) {
			throw new NFDependencyException(CryptexDependencyOwner.CRYPTEX, CryptoCipherSupportCommand.class, "Cryptex Logic Error: " + ex.getMessage(), ex);
		}	
	}
}
