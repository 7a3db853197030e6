/*
 * Hands the same processor instance, created when the class loads, to every caller.
 */
package com.netflix.cryptexclient.keywrap.envelope;

public class KeyWrapEnvelopeProcessorFactory {
	
	private static IKeyWrapEnvelopeProcessor processor = new KeyWrapEnvelopeProcessorImpl();
	
	public static IKeyWrapEnvelopeProcessor getKeyWrapEnvelopeProcessor() {
		return processor;
	}
}
