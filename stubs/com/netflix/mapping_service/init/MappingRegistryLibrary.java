// Stand-in for the mapping-service client library (outside code): holds one MappingController.
package com.netflix.mapping_service.init;

import com.netflix.mapping_service.controllers.MappingController;

import javax.inject.Singleton;

@Singleton
public class MappingRegistryLibrary {
    private static final MappingRegistryLibrary INSTANCE = new MappingRegistryLibrary();

    private final MappingController controller = new MappingController();

    public static MappingRegistryLibrary getInstance() {
        return INSTANCE;
    }

    public MappingController getController() {
        return controller;
    }
}
