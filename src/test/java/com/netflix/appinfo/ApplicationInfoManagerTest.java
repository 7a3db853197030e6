package com.netflix.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.commons.configuration.AbstractConfiguration;
import org.junit.Test;

import com.netflix.config.ConfigurationManager;

public class ApplicationInfoManagerTest {

    @Test
    public void instanceInfoComesFromConfigurationAndItsStatusChanges() throws Exception {
        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        config.setProperty("netflix.appinfo.name", "appinfotest");
        config.setProperty("netflix.appinfo.port", "7101");
        config.setProperty("netflix.appinfo.vipAddress", "appinfotest:7101");

        InstanceInfo info = ApplicationInfoManager.getInstance().getInfo();
        assertEquals("appinfotest", info.getAppName());
        assertEquals(7101, info.getPort());
        assertTrue(info.isPortEnabled(InstanceInfo.PortType.UNSECURE));
        assertFalse(info.isPortEnabled(InstanceInfo.PortType.SECURE));
        assertEquals("http://" + info.getHostName() + ":7101/Status", info.getStatusPageUrl());
        assertEquals("appinfotest:7101", info.getVIPAddress());
        assertEquals(DataCenterInfo.Name.Netflix, info.getDataCenterInfo().getName());
        assertEquals(info.getHostName(), info.getId());

        assertEquals(InstanceInfo.InstanceStatus.STARTING, info.getStatus());
        long before = info.getLastUpdatedTimestamp();
        Thread.sleep(5);
        ApplicationInfoManager.getInstance().setInstanceStatus(InstanceInfo.InstanceStatus.UP);
        assertEquals(InstanceInfo.InstanceStatus.UP, ApplicationInfoManager.getInstance().getInfo().getStatus());
        assertTrue(info.getLastUpdatedTimestamp() > before);
    }

    @Test
    public void cloudInstanceIsIdentifiedByItsConfiguredInstanceIdAndZone() {
        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        config.setProperty("EC2_INSTANCE_ID", "i-0123");
        config.setProperty("EC2_AVAILABILITY_ZONE", "us-east-1c");
        try {
            InstanceInfo info = new InstanceInfo(new CloudInstanceConfig("netflix.appinfo"));
            AmazonInfo amazon = (AmazonInfo) info.getDataCenterInfo();
            assertEquals(DataCenterInfo.Name.Amazon, amazon.getName());
            assertEquals("us-east-1c", amazon.get(AmazonInfo.MetaDataKey.availabilityZone));
            assertEquals("i-0123", info.getId());
        } finally {
            config.clearProperty("EC2_INSTANCE_ID");
            config.clearProperty("EC2_AVAILABILITY_ZONE");
        }
    }
}
