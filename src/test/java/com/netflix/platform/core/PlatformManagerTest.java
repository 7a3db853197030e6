/*
 * Starts PlatformManager through NFLibraryManager with a component list given in Properties. It
 * checks which named components start and in what order, their state after shutdown, and that a
 * failed start shuts down the components already started while a later start still works. The
 * first test takes the instance before starting and reads its lists afterwards, so it relies on
 * that instance being the one the library start fills.
 */
package com.netflix.platform.core;

import com.netflix.config.NetflixConfiguration;
import com.netflix.library.NFLibraryException;
import com.netflix.library.NFLibraryManager;
import com.netflix.platform.components.IComponent;
import com.netflix.tracing.RequestStatsManager;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

public class PlatformManagerTest {

    @Test
    public void startsTheNamedComponentsAndShutsThemDown() throws Exception {
        Properties props = new Properties();
        // The names are separated by comma and space; NOSUCHCOMPONENT names no known component.
        props.setProperty(PlatformManager.PROP_COMPONENTS, "REQUESTSTATS, NOSUCHCOMPONENT, MESSAGING");
        // This property must come back in the general messaging properties once MESSAGING starts.
        props.setProperty("netflix.messaging.host", "127.0.0.1");
        PlatformManager platform = PlatformManager.getInstance();

        NFLibraryManager.initLibrary(PlatformManager.class, props, true, false);
        try {
            // the unknown name is skipped; the others are initialized in the order named
            Assert.assertEquals(Arrays.asList("REQUESTSTATS", PlatformManager.COMPONENT_MESSAGING),
                    platform.getComponentInitializedList());
            Assert.assertEquals(IComponent.Status.INITIALIZED, RequestStatsManager.getInstance().getStatus());
            Assert.assertEquals("127.0.0.1", platform.getGeneralMessagingProps().getProperty("netflix.messaging.host"));
        } finally {
            // Shutdown sits in finally, so a failed assertion still leaves the library stopped for
            // the next test.
            NFLibraryManager.shutdownLibrary(PlatformManager.class);
        }
        // After shutdown, request stats report SHUTDOWN and both the initialized list and the
        // messaging properties are empty.
        Assert.assertEquals(IComponent.Status.SHUTDOWN, RequestStatsManager.getInstance().getStatus());
        Assert.assertTrue(platform.getComponentInitializedList().isEmpty());
        Assert.assertTrue(platform.getGeneralMessagingProps().isEmpty());
    }

    @Test
    public void aFailingComponentShutsDownTheOnesStartedBefore() throws Exception {
        Properties props = new Properties();
        props.setProperty(PlatformManager.PROP_COMPONENTS, "REQUESTSTATS, CRYPTEX");
        // The property name is used as it stands; it points at a class that does not exist, so
        // CRYPTEX cannot start.
        NetflixConfiguration.getConfigInstance().setProperty("netflix.cryptex.cryptexClienMananger", "com.example.NoSuchManager");
        try {
            NFLibraryManager.initLibrary(PlatformManager.class, props, true, false);
            Assert.fail("CRYPTEX started without its client manager class");
        } catch (NFLibraryException e) {
            // CRYPTEX fails after REQUESTSTATS has started
        } finally {
            // Cleared in finally, so the bad class name does not reach the later start or other
            // tests.
            NetflixConfiguration.getConfigInstance().clearProperty("netflix.cryptex.cryptexClienMananger");
        }
        // REQUESTSTATS was started before CRYPTEX failed, and the failure shut it down again.
        Assert.assertEquals(IComponent.Status.SHUTDOWN, RequestStatsManager.getInstance().getStatus());

        // a later start is not refused
        props.setProperty(PlatformManager.PROP_COMPONENTS, "REQUESTSTATS");
        // A second start in the same JVM, this time with only REQUESTSTATS.
        NFLibraryManager.initLibrary(PlatformManager.class, props, true, false);
        try {
            Assert.assertEquals(Arrays.asList("REQUESTSTATS"), PlatformManager.getInstance().getComponentInitializedList());
        } finally {
            NFLibraryManager.shutdownLibrary(PlatformManager.class);
        }
    }
}
