/*
 * Exposes com.netflix.client.PrimeConnections under this package through three constructors that
 * pass every argument unchanged to the superclass.
 */
package com.netflix.niws.client;

import com.netflix.client.config.IClientConfig;

public class PrimeConnections extends com.netflix.client.PrimeConnections {
    public PrimeConnections(String name, IClientConfig niwsClientConfig) {
        super(name, niwsClientConfig);
    }

    public PrimeConnections(String name, 
            int maxRetries,
            long maxTotalTimeToPrimeConnections,
            String primeConnectionsURI) {
        super(name, maxRetries, maxTotalTimeToPrimeConnections, primeConnectionsURI);
    }

    /**
     * primeRatio is passed through as is; how it is applied is up to the superclass.
     */
    public PrimeConnections(String name, 
            int maxRetries,
            long maxTotalTimeToPrimeConnections,
            String primeConnectionsURI, float primeRatio) {
        super(name, maxRetries, maxTotalTimeToPrimeConnections, primeConnectionsURI, primeRatio);
    }
}
