/*
 * Eagerly built singleton that holds one processor implementation, so every caller of
 * getAsyEncryptionEnvelopeProcessor shares the same instance.
 */
package com.netflix.cryptexclient.asymmetric.encryption;

public class AsymmetricEncryptionEnvelopeProcessorFactory {
	private IAsymmetricEncryptionEnvelopeProcessor processor = new AsymmetricEncryptionEnvelopeProcessorImpl();
	
	private static AsymmetricEncryptionEnvelopeProcessorFactory instance = new AsymmetricEncryptionEnvelopeProcessorFactory();
	
	public static AsymmetricEncryptionEnvelopeProcessorFactory getInstance() {
		return instance;
	}
	
	public IAsymmetricEncryptionEnvelopeProcessor getAsyEncryptionEnvelopeProcessor() {
		return processor;
	}
}
