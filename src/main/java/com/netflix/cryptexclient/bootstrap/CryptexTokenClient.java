/*
 * Fetches bootstrap tokens described by a spec, keyed by environment, with separate calls for
 * cloud and data center tokens.
 */
package com.netflix.cryptexclient.bootstrap;

import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.bootstrap.data.BootstrapToken;

import java.util.Map;

public interface CryptexTokenClient {
    Map<NetflixConfiguration.EnvironmentEnum, BootstrapToken> getCloudTokens(BootstrapTokenSpec requestSpec);

    Map<NetflixConfiguration.EnvironmentEnum, BootstrapToken> getDCTokens(BootstrapTokenSpec requestSpec);

}
