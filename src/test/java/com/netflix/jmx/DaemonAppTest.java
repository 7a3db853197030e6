/*
 * Follows a DaemonApp subclass named fddaemon through its life, starting from an empty library
 * registry. Before start it reports not running, yet its fddaemon settings are already loaded;
 * after begin it reports running and the platform has initialized only MESSAGING, using those
 * settings; cleanResources then leaves no initialized component. The daemon's MBean is
 * unregistered in finally so the name can be registered again in this JVM.
 */
package com.netflix.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Collections;

import org.junit.Test;

import com.netflix.config.NetflixConfiguration;
import com.netflix.library.NFLibraryRegistry;
import com.netflix.platform.core.PlatformManager;

public class DaemonAppTest {

    public static class SampleDaemon extends DaemonApp {
        public SampleDaemon() throws Exception {
            super(true);
        }

        @Override
        protected String getAppName() {
            // The name picks the configuration that is loaded, fddaemon with its greeting, and
            // appears in the status text.
            return "fddaemon";
        }

        void begin() throws Exception {
            // Status reads running only after setRunning(true) follows start.
            start();
            setRunning(true);
        }
    }

    @Test
    public void daemonLoadsItsSettingsStartsThePlatformWithThemAndCleansUp() throws Exception {
        // Other tests of this JVM may have started libraries: begin from none.
        NFLibraryRegistry.shutdownAllLibraries();
        SampleDaemon daemon = new SampleDaemon();
        try {
            assertFalse(daemon.isRunning());
            assertEquals("fddaemon is NOT running", daemon.status());
            // The setting is readable before begin, so it is loaded during construction.
            assertEquals("hello", NetflixConfiguration.getInstance().getConfiguration("fddaemon").getString("fddaemon.greeting"));

            daemon.begin();
            assertEquals("fddaemon is running", daemon.status());
            assertEquals(Collections.singletonList("MESSAGING"), PlatformManager.getInstance().getComponentInitializedList());
            // The messaging properties given to the platform contain the daemon's own setting.
            assertEquals("hello", PlatformManager.getInstance().getGeneralMessagingProps().getProperty("fddaemon.greeting"));

            // What the shutdown hook (and the stop command, through System.exit) runs.
            daemon.cleanResources();
            // An empty list means cleanup shut down every component start had initialized.
            assertTrue(PlatformManager.getInstance().getComponentInitializedList().isEmpty());
        } finally {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(daemon.getJMXObjectName(SampleDaemon.class));
        }
    }
}
