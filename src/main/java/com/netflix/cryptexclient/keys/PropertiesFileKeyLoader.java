/*
 * Loads key definitions from the application configuration. It parses the configuration into a
 * KeyStore and builds a KeyDefinition from each application key string. It notifies the registered
 * handlers for each key, then reports the collected key ids.
 */
package com.netflix.cryptexclient.keys;

import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.util.KeyPropertyParser;
import com.netflix.cryptexclient.util.KeyStore;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PropertiesFileKeyLoader extends AbstractKeyLoader implements IKeyLoader {

    private static final ILog LOGGER = LogManager.getLogger(PropertiesFileKeyLoader.class);

    @Override
    public void load() throws KeyLoadingException {
        KeyStore keyStore = KeyPropertyParser.parseProperties(NetflixConfiguration.getConfig());

        Map<String, String> appKeys = keyStore.getApplicationKeys();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Got %d key defintions from properties file. ", appKeys.size()));
        }

        // A set, so two key strings with the same key id count as one id in the completion report.
        Set<Integer> keyIds = new HashSet<Integer>();
        KeyDefinition keyDef;
        for (String keyString : appKeys.values()) {
            // If a string fails to build, the exception leaves the loop. Handlers keep the keys
            // they were already notified of, and keyLoadingCompleted is not called.
            keyDef = KeyDefinition.newBuilder().build(keyString);
            notifyHandlers(keyDef);
            keyIds.add(keyDef.getKeyId());
        }

        keyLoadingCompleted(keyIds);
    }

}
