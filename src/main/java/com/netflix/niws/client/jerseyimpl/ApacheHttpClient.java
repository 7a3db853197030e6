/*
 * Jersey client over an Apache Commons HttpClient 3 handler. Every constructor and create factory
 * funnels into the three-argument constructor. That constructor applies preemptive authentication
 * and, when configured, the connect and read timeouts to the handler's HttpClient. When no handler
 * is passed, createDefaultClientHander builds one around a new HttpClient with a
 * MultiThreadedHttpConnectionManager, a connection manager designed for use by several threads.
 */
package com.netflix.niws.client.jerseyimpl;

import com.sun.jersey.api.client.ThreadSafeClient;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.client.apache.config.ApacheHttpClientConfig;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * The Apache HTTP Client to Jersey
 */
public class ApacheHttpClient extends ThreadSafeClient {

    /**
     * Uses a fresh default handler, an empty config and no component provider.
     */
    public ApacheHttpClient() {
        this(createDefaultClientHander(), 
                new NFApacheClientConfig(), null);
    }
    
    public ApacheHttpClient(ApacheHttpClientHandler root) {
        this(root, new NFApacheClientConfig(), null);
    }
    
    public ApacheHttpClient(ApacheHttpClientHandler root, NFApacheClientConfig config) {
        this(root, config, null);
    }
    
    public ApacheHttpClient(ApacheHttpClientHandler root, NFApacheClientConfig config, IoCComponentProviderFactory provider) {
        super(root, config, provider);

        HttpClient client = root.getHttpClient();
        
        // Preemptive authentication is on only when the config holds Boolean true for the
        // property; a missing property leaves it off.
        client.getParams().setAuthenticationPreemptive(config.getPropertyAsFeature(
                ApacheHttpClientConfig.PROPERTY_PREEMPTIVE_AUTHENTICATION));
        
        Integer i = (Integer)config.getProperty(ClientConfig.PROPERTY_CONNECT_TIMEOUT);
        if (i != null) {
            // Timeouts are set on the connection manager's params, so they apply to the
            // connections it creates; a null property keeps the manager's current value.
            client.getHttpConnectionManager().getParams().setConnectionTimeout(i);
        }
        
        i = (Integer)config.getProperty(ClientConfig.PROPERTY_READ_TIMEOUT);
        if (i != null) {
            client.getHttpConnectionManager().getParams().setSoTimeout(i);
        }
    }
    
    // Factory methods
    
    public static ApacheHttpClient create() {
        return new ApacheHttpClient(
                createDefaultClientHander());
    }

    public static ApacheHttpClient create(NFApacheClientConfig cc) {
        return new ApacheHttpClient(createDefaultClientHander(), cc);
    }

    public static ApacheHttpClient create(NFApacheClientConfig cc, IoCComponentProviderFactory provider) {
        return new ApacheHttpClient(createDefaultClientHander(), cc, provider);
    }
    
    /**
     * Each call builds a new HttpClient and connection manager, so clients made through separate
     * factory calls share no connections.
     */
    public static ApacheHttpClientHandler createDefaultClientHander() {
        HttpClient client = new HttpClient(
                new MultiThreadedHttpConnectionManager()); 
        
        return new ApacheHttpClientHandler(client);
    }
}
