// Stand-in for the mapping-service controller (outside code): answers a mapping of a suite from the
// configuration, key "mapping_service.<suite>.<key>".
package com.netflix.mapping_service.controllers;

import com.netflix.config.NetflixConfiguration;

public class MappingController {
    public String getMapping(String suite, String key) {
        return NetflixConfiguration.getConfigInstance().getString("mapping_service." + suite + "." + key, null);
    }
}
