/*
 * Holds one shared envelope processor, created when the class loads and handed out through
 * getInstance. The public constructor still allows other factories, and each one builds its own
 * processor.
 */
package com.netflix.cryptexclient.signature;

public class PKSignatureEnvelopeProcessorFactory {
    private IPKSignatureEnvelopeProcessor processor;
    private static PKSignatureEnvelopeProcessorFactory instance;

    static {
        instance = new PKSignatureEnvelopeProcessorFactory();
    }

    public PKSignatureEnvelopeProcessorFactory() {
        processor = new PKSignatureEnvelopeProcessorImpl();
    }

    public static PKSignatureEnvelopeProcessorFactory getInstance() {
        return instance;
    }

    /**
     * @return thread safe instance of the IPKSignatureEnvelopeProcessor
     */
    public IPKSignatureEnvelopeProcessor getPKSignatureEnvelopeProcessor() {
        return processor;
    }
}
