package com.netflix.server.base;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.netflix.geoclient.GeoClientManager;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.annotation.PostConstruct;

/**
 * Simple bean that grabs a reference to {@link GeoClientManager} at the correct
 * point in the lifecycle of a governator-managed app.  This allows it to utilize the
 * {@code netflix.geoclient.background-cache-warmup} property, which is set by
 * {@link BaseServer#shouldInitGeo()} when geo is enabled.
 */
@AutoBindSingleton
public class BaseServerGeoInit {
    /**
     * A provider defers building GeoClientManager, so it is created only when geo is enabled and
     * only after the warmup property has been set.
     */
    private final Provider<GeoClientManager> geoClientManagerProvider;

    @Inject
    public BaseServerGeoInit(Provider<GeoClientManager> geoClientManagerProvider) {
        this.geoClientManagerProvider = geoClientManagerProvider;
    }

    @PostConstruct
    public void checkInit() {
        // ignore the return value here and just use the side-effect of getting this provider
        // as that will force its initialization
        if (BaseServer.shouldInitGeo()) geoClientManagerProvider.get();
    }
}
