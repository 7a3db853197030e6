/*
 * Static factories that each return a new RestOperation preset with one HTTP verb. fromVerb
 * accepts any verb, so the four named methods are shortcuts over the same constructor.
 */
package com.netflix.explorers.baseserver.niws;

import com.netflix.niws.client.RestClient;

/**
 * Factory class to construct {@link RestOperation}
 */
public class RestOperations {
    
    public static RestOperation get() {
        return new RestOperation(RestClient.Verb.GET);
    }
    
    public static RestOperation post() {
        return new RestOperation(RestClient.Verb.POST);
    }

    public static RestOperation delete() {
        return new RestOperation(RestClient.Verb.DELETE);
    }

    public static RestOperation put() {
        return new RestOperation(RestClient.Verb.PUT);
    }
    
    public static RestOperation fromVerb(RestClient.Verb verb) {
        return new RestOperation(verb);
    }
}
