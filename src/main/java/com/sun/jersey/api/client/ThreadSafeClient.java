package com.sun.jersey.api.client;

import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;

import java.net.URI;
import java.util.Map;

/**
 * A thread safe {@link Client}.
 * <p>
 * Instances of ThreadSafeClient keep their properties in a thread-safe map
 * that is shared across multiple threads.
 */
public class ThreadSafeClient extends Client {

    /**
     * The map of properties.
     */
    volatile ThreadSafeHashMap<String, Object> properties;


    /**
     * Instantiates a new jersey client.
     */
    public ThreadSafeClient() {}

    /**
     * Instantiates a new jersey client using a ClientHandler with
     * an ordered chain of additional proxy filters.
     *
     * @param  root                   the root ClientHandler for the chain of
     *                                client-side filters and handlers.
     * @param  config                 ClientConfig used by WebResource instances.
     * @param  componentProviderFactory the factory for creating, managing and
     *                                injecting components.
     */
    public ThreadSafeClient(ClientHandler root,
            ClientConfig config,
            IoCComponentProviderFactory componentProviderFactory) {
        super(root, config, componentProviderFactory);
    }

	/**
     * Instantiates a new jersey client using a ClientHandler with
     * an ordered chain of additional proxy filters.
     *
     * @param  root                   the root ClientHandler for the chain of
     *                                client-side filters and handlers.
     * @param  config                 ClientConfig used by WebResource instances.
     */
	public ThreadSafeClient(ClientHandler root,
            ClientConfig config) {
		super(root, config);
	}

    /**
     * Instantiate a new jersey client using a ClientHandler.
     *
     * @param root the ClientHandler.
     */
    public ThreadSafeClient(ClientHandler root) {
        super(root);
    }

	/**
     * lazily intializes a thread safe map of properties
     * for use within the jersey framework.
     *
     * @return a thread-safe map of properties.
     */
    public Map<String, Object> getProperties() {
        // Double-checked locking creates the map at most once. Because the field is volatile, a
        // thread that sees it non-null also sees the fully constructed map.
        if (properties == null) {
            synchronized (this) {
                if (properties == null) {
                    properties = new ThreadSafeHashMap<String, Object>();
                }
            }
        }
        return properties;
    }

    @Override
    public WebResource resource(URI u) {
        return new WebResource(this, this.properties, u);
    }

    public AsyncWebResource asyncResource(URI u) {
        return new AsyncWebResource(this, this.properties, u);
    }

    @Override
    public ClientResponse handle(ClientRequest request) throws ClientHandlerException {
        // Copy any default properties to request
        request.getProperties().putAll(this.getProperties());
        // Set the client as a property
        request.getProperties().put(Client.class.getName(), this);

        // The client is stored on the response after handling, so code holding only the response
        // can reach the client under the Client class name.
        final ClientResponse cr = getHeadHandler().handle(request);

        // Add the client to the response
        cr.getProperties().put(Client.class.getName(), this);
        return cr;
    }

}
