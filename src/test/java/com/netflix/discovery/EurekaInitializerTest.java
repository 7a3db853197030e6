/*
 * Drives EurekaInitializer through its life cycle. postConstruct sets the Eureka client property
 * prefix in the shared configuration, updateStatus maps a service status onto this JVM's
 * ApplicationInfoManager status, and shutdown marks it DOWN. The earlier status is saved and
 * restored in finally, because the manager is a process-wide singleton that other tests also read.
 */
package com.netflix.discovery;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.google.inject.Provider;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo.InstanceStatus;
import com.netflix.config.ConfigurationManager;
import com.netflix.karyon.server.eureka.EurekaHandler;
import com.netflix.karyon.spi.ServiceRegistryClient.ServiceStatus;

public class EurekaInitializerTest {

    @Test
    public void setsTheRegistryPropertiesPassesTheStatusOnAndMarksDownWhenDestroyed() {
        final EurekaHandler handler = new EurekaHandler();
        // The provider hands out the single prebuilt handler on every get.
        EurekaInitializer initializer = new EurekaInitializer(new Provider<EurekaHandler>() {
            @Override
            public EurekaHandler get() {
                return handler;
            }
        });
        InstanceStatus before = ApplicationInfoManager.getInstance().getInfo().getStatus();
        try {
            initializer.postConstruct();
            assertEquals("netflix.discovery.",
                    ConfigurationManager.getConfigInstance().getString("com.netflix.karyon.eureka.client.properties.prefix"));
            initializer.updateStatus(ServiceStatus.UP);
            assertEquals(InstanceStatus.UP, ApplicationInfoManager.getInstance().getInfo().getStatus());
            initializer.shutdown();
            assertEquals(InstanceStatus.DOWN, ApplicationInfoManager.getInstance().getInfo().getStatus());
        } finally {
            ApplicationInfoManager.getInstance().setInstanceStatus(before);
        }
    }
}
