/*
 * Stand-in for the outside appinfo ApplicationInfoManager: holds this instance's InstanceInfo
 * and its status. Unless a discovery client hands it a config first, the info is built from the
 * configuration under "netflix.appinfo.": a cloud config when the datacenter is "cloud", else a
 * data-center config.
 */
package com.netflix.appinfo;

import com.netflix.config.NetflixConfiguration;

public class ApplicationInfoManager {

    private static final ApplicationInfoManager INSTANCE = new ApplicationInfoManager();
    private static final String NAMESPACE = "netflix.appinfo.";

    private volatile InstanceInfo info;

    protected ApplicationInfoManager() {
    }

    public static ApplicationInfoManager getInstance() {
        return INSTANCE;
    }

    /** Builds this instance's info from the config; the status starts as STARTING. */
    public synchronized void initComponent(EurekaInstanceConfig instanceConfig) {
        info = new InstanceInfo(instanceConfig);
    }

    public synchronized InstanceInfo getInfo() {
        if (info == null) {
            initComponent("cloud".equals(NetflixConfiguration.getDatacenter())
                    ? new CloudInstanceConfig(NAMESPACE)
                    : new MyDataCenterInstanceConfig(NAMESPACE, new DataCenterInfo() {
                        @Override
                        public Name getName() {
                            return Name.Netflix;
                        }

                        @Override
                        public String toString() {
                            return getName().name();
                        }
                    }));
        }
        return info;
    }

    public void setInstanceStatus(InstanceInfo.InstanceStatus status) {
        getInfo().setStatus(status);
    }
}
