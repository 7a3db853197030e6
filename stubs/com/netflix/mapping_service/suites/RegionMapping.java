// Stand-in for the mapping-service region suite (outside code): the region that serves a country,
// "mapping_service.region.<CC>" in the configuration, else this instance's own region.
package com.netflix.mapping_service.suites;

import com.netflix.config.NetflixConfiguration;
import com.netflix.mapping_service.controllers.MappingController;
import com.netflix.type.ISOCountry;

public class RegionMapping {
    private final MappingController controller;

    public RegionMapping(MappingController controller) {
        this.controller = controller;
    }

    public NetflixConfiguration.RegionEnum regionForCountry(ISOCountry country) {
        String region = controller.getMapping("region", country.getId());
        return NetflixConfiguration.RegionEnum.toEnum(region != null ? region : NetflixConfiguration.getRegion());
    }
}
