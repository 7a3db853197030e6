/*
 * Checks the static helpers around the shared configuration: environment and datacenter names,
 * layered application property files, the stack key, region names, and the typed getters for
 * classes and lists. The configuration is a single shared instance, so the identity keys and the
 * cfg.c system property are cleared after each test.
 */
package com.netflix.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class NetflixConfigurationTest {

    private final NetflixConfiguration config = NetflixConfiguration.getConfigInstance();

    @After
    public void resetIdentity() {
        config.clearProperty(NetflixConfiguration.PROP_ENVIRONMENT);
        config.clearProperty(NetflixConfiguration.PROP_DATACENTER);
        System.clearProperty("cfg.c");
    }

    /**
     * The files are loaded in the order the server's application properties loader uses:
     * name, name-env, dc-name, dc-name-env, each over the ones before.
     */
    @Test
    public void applicationPropertiesWithEnvironmentAndDatacenterOverrides() throws Exception {
        NetflixConfiguration.setEnvironment("test");
        // "dc9" has no matching entry in the datacenter enum, so getDatacenterEnum returns null
        // while getDatacenter still returns "dc9".
        config.setProperty(NetflixConfiguration.PROP_DATACENTER, "dc9");
        assertEquals(NetflixConfiguration.EnvironmentEnum.test, NetflixConfiguration.getEnvironmentEnum());
        assertNull(NetflixConfiguration.getDatacenterEnum());

        DynamicStringProperty a = new DynamicStringProperty("cfg.a", "none");
        final AtomicInteger changes = new AtomicInteger();
        a.addCallback(new Runnable() {
            @Override
            public void run() {
                changes.incrementAndGet();
            }
        });

        String name = "cfgtest";
        String env = NetflixConfiguration.getEnvironment();
        String dc = NetflixConfiguration.getDatacenter();
        // The file names are built from the environment and datacenter read back from the
        // configuration, giving cfgtest.properties, cfgtest-test.properties,
        // dc9-cfgtest.properties and dc9-cfgtest-test.properties.
        NetflixConfiguration.loadApplicationOverridePropertiesFile(name + ".properties");
        NetflixConfiguration.loadApplicationOverridePropertiesFile(name + "-" + env + ".properties");
        NetflixConfiguration.loadApplicationOverridePropertiesFile(dc + "-" + name + ".properties");
        NetflixConfiguration.loadApplicationOverridePropertiesFile(dc + "-" + name + "-" + env + ".properties");

        // "dcenv" comes from the file loaded last, and the test expects one callback per loaded
        // file, so each of the four files must change cfg.a.
        assertEquals("dcenv", a.get());
        assertEquals(4, changes.get());
        // cfg.b keeps the value "env" because the files loaded after the env file leave it as it
        // was.
        assertEquals("env", config.getString("cfg.b"));
        assertEquals("base", config.getString("cfg.c"));
        assertEquals("x,y", config.getString("cfg.list"));
        // The sources holding cfg.a are listed newest first, the reverse of the load order.
        assertEquals(Arrays.asList("dc9-cfgtest-test.properties", "dc9-cfgtest.properties",
                "cfgtest-test.properties", "cfgtest.properties"), DynamicPropertyTest.sourceNames(config, "cfg.a"));

        System.setProperty("cfg.c", "system");
        // A system property set after loading wins over every file value; resetIdentity clears it
        // again.
        assertEquals("system", config.getString("cfg.c"));
        // The deployment context reports the datacenter set through the configuration key.
        assertEquals("dc9", ConfigurationManager.getDeploymentContext().getDeploymentDatacenter());
    }

    @Test
    public void missingApplicationFileIsReported() throws Exception {
        try {
            // The loader reports a file it cannot find by throwing FileNotFoundException.
            NetflixConfiguration.loadApplicationOverridePropertiesFile("no-such-app.properties");
            fail("a missing file must be reported");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void stackIsTheFirstStackKeySetAndRegionNamesAreRead() {
        config.setProperty("netflix.stack", "beta");
        assertEquals("beta", NetflixConfiguration.getStack());
        config.setProperty("NETFLIX_STACK", "alpha");
        // With both keys set, NETFLIX_STACK wins over netflix.stack.
        assertEquals("alpha", NetflixConfiguration.getStack());
        config.clearProperty("netflix.stack");
        config.clearProperty("NETFLIX_STACK");
        assertEquals(NetflixConfiguration.RegionEnum.US_EAST_1, NetflixConfiguration.RegionEnum.toEnum("us-east-1"));
        // An unknown region name gives null rather than an exception.
        assertNull(NetflixConfiguration.RegionEnum.toEnum("mars-1"));
    }

    @Test
    public void classPropertyMustNameASubclass() throws Exception {
        config.setProperty("cfg.class", "java.lang.String");
        // The class is loaded from its name and checked against the bound: String passes as a
        // CharSequence, while the Number bound makes it throw ClassCastException.
        assertEquals(String.class, config.getClass("cfg.class", CharSequence.class));
        try {
            config.getClass("cfg.class", Number.class);
            fail("String is no Number");
        } catch (ClassCastException expected) {
        }
        config.clearProperty("cfg.class");
        // An unset key gives null instead of an error.
        assertNull(config.getClass("cfg.class", Number.class));
    }

    @Test
    public void addedValuesAreKeptBesideTheOnesBefore() {
        config.addProperty("cfg.added", "a");
        config.addProperty("cfg.added", Arrays.asList("b", "c"));
        // Each addProperty appends, so one single value and then a two-element list give three
        // values in order.
        assertEquals(Arrays.asList("a", "b", "c"), config.getList("cfg.added"));
        config.clearProperty("cfg.added");
    }
}
