/*
 * Stand-in for the outside application container's EurekaHandler: the application's side of the
 * service registry registration; marking it down sets the instance status the registry reads.
 */
package com.netflix.karyon.server.eureka;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.karyon.spi.ServiceRegistryClient.ServiceStatus;

public class EurekaHandler {

    public void updateStatus(ServiceStatus status) {
        ApplicationInfoManager.getInstance().setInstanceStatus(
                status == ServiceStatus.UP ? InstanceInfo.InstanceStatus.UP : InstanceInfo.InstanceStatus.DOWN);
    }

    public void markAsDown() {
        ApplicationInfoManager.getInstance().setInstanceStatus(InstanceInfo.InstanceStatus.DOWN);
    }
}
