/*
 * Jersey client built on an Apache HttpClient 4 handler: after the superclass constructor runs, it
 * copies the configured connect and read timeouts, when present, onto the params of the handler's
 * shared HttpClient as client-wide defaults.
 */
package com.netflix.niws.client.http4.jerseyimpl;

import com.netflix.niws.client.jerseyimpl.NFApacheClientConfig;
import com.sun.jersey.api.client.ThreadSafeClient;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * The Apache HTTP Client to Jersey
 */
public class ApacheHttpClient extends ThreadSafeClient {

    public ApacheHttpClient(ApacheHttpClientHandler root, NFApacheClientConfig config, IoCComponentProviderFactory provider) {
        super(root, config, provider);

        HttpClient client = root.getHttpClient();
                
        // Timeouts are Integer milliseconds; an absent property leaves the client's existing
        // setting untouched.
        Integer i = (Integer)config.getProperty(ClientConfig.PROPERTY_CONNECT_TIMEOUT);
        if (i != null) {
            HttpConnectionParams.setConnectionTimeout(client.getParams(), i);
        }
        
        i = (Integer)config.getProperty(ClientConfig.PROPERTY_READ_TIMEOUT);
        if (i != null) {
            HttpConnectionParams.setSoTimeout(client.getParams(), i);
        }
    }

}
