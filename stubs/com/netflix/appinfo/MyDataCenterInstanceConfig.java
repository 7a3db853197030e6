/*
 * Stand-in for the outside appinfo MyDataCenterInstanceConfig: the config of an instance in a
 * data center of one's own, read from the configuration under the namespace.
 */
package com.netflix.appinfo;

public class MyDataCenterInstanceConfig extends PropertiesInstanceConfig {

    private final DataCenterInfo dataCenterInfo;

    public MyDataCenterInstanceConfig(String namespace, DataCenterInfo dataCenterInfo) {
        super(namespace);
        this.dataCenterInfo = dataCenterInfo;
    }

    @Override
    public DataCenterInfo getDataCenterInfo() {
        return dataCenterInfo;
    }
}
