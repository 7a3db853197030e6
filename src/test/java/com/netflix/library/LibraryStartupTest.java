package com.netflix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import com.netflix.config.NetflixConfiguration;
import com.netflix.lifecycle.NFProperties;

public class LibraryStartupTest {

    static final List<String> EVENTS = new ArrayList<String>();

    @NFProperties("libtest")
    public static class First implements INFLibrary {
        private static final First INSTANCE = new First();

        public static First getInstance() {
            return INSTANCE;
        }

        @Override
        public String getLibraryName() {
            return "libtest";
        }

        @Override
        public Properties getLibraryProperties() throws NFLibraryException {
            try {
                return NFLibraryManager.getLibraryNamedProperties(getClass());
            } catch (Exception e) {
                throw new NFLibraryException(e);
            }
        }

        @Override
        public void loadProperties(Properties appOverrideProps, boolean shouldLoadConfigToSystemProps) throws NFLibraryException {
            try {
                NFLibraryHelper.loadCascadedConfiguration(getLibraryName(), appOverrideProps, shouldLoadConfigToSystemProps);
            } catch (Exception e) {
                throw new NFLibraryException(e);
            }
        }

        @Override
        public void initLibrary() throws NFLibraryException {
            EVENTS.add("init " + getLibraryName() + " size=" + NetflixConfiguration.getConfigInstance().getInt("libtest.size"));
        }

        @Override
        public void shutdownLibrary() throws NFLibraryException {
            EVENTS.add("shutdown " + getLibraryName());
        }
    }

    public static class Second extends First {
        @Override
        public String getLibraryName() {
            return "second";
        }
    }

    public static class Failing extends First {
        @Override
        public void initLibrary() throws NFLibraryException {
            throw new NFLibraryException("cannot start");
        }
    }

    @After
    public void reset() throws Exception {
        NFLibraryRegistry.shutdownAllLibraries();
        NetflixConfiguration.getConfigInstance().clearProperty("netflix.environment");
        EVENTS.clear();
    }

    @Test
    public void librariesOfTheListStartInOrderWithTheirPropertiesAndStopInReverse() throws Exception {
        NetflixConfiguration config = NetflixConfiguration.getConfigInstance();
        NetflixConfiguration.setEnvironment("test");
        config.setProperty("com.netflix.library.list", First.class.getName() + ", " + Second.class.getName());

        NFLibraryRegistry.initAllLibraries(config.getString("com.netflix.library.list"));
        assertEquals(Arrays.asList("init libtest size=2", "init second size=2"), EVENTS);
        assertEquals("hello", config.getString("libtest.greeting"));
        assertEquals("2", First.getInstance().getLibraryProperties().getProperty("libtest.size"));

        NFLibraryRegistry.shutdownAllLibraries();
        assertEquals(Arrays.asList("init libtest size=2", "init second size=2", "shutdown second", "shutdown libtest"), EVENTS);
        config.clearProperty("com.netflix.library.list");
    }

    @Test
    public void overridesGoOverTheFilesAndALibraryStartsOnce() throws Exception {
        Properties overrides = new Properties();
        overrides.setProperty("libtest.size", "9");
        NFLibraryManager.initLibrary(First.class, overrides, true, false);
        NFLibraryManager.initLibrary(First.class, overrides, true, false);
        assertEquals(Arrays.asList("init libtest size=9"), EVENTS);
    }

    @Test
    public void aLibraryThatFailsOrIsUnknownIsNotStarted() throws Exception {
        try {
            NFLibraryManager.initLibrary(Failing.class);
            fail("the failure must be passed on");
        } catch (NFLibraryException expected) {
        }
        try {
            NFLibraryRegistry.initAllLibraries("no.such.Library");
            fail("an unknown class must be refused");
        } catch (NFLibraryException expected) {
        }
        NFLibraryRegistry.shutdownAllLibraries();
        assertTrue(EVENTS.isEmpty());
    }
}
