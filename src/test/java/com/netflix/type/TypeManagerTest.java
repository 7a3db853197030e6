/*
 * Covers `TypeManager` lookups and its supporting types. It checks `NFCountry` constants found by
 * code, by legacy number and through `ISOCountry`, with encode, decode and failing inputs.
 * `DeviceType` lookups give proxies that hold only an id. The tests also cover the registered
 * `VCountry` and `VRole` constants and the error for an unknown id, Java serialization of a
 * wrapped Video, and the hit and miss counters of the `TypeManager` MBeans. Two tests expect
 * lookup by id to find constants before any of them has been read in the JVM, so they depend on
 * running early in a fresh JVM.
 */
package com.netflix.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class TypeManagerTest {

    @Test
    public void countriesAreFoundByCodeLegacyIdAndThroughTheTypeManager() {
        assertSame(NFCountry.US, NFCountry.findInstance("US"));
        // Lookup by int uses the legacy number: 2 gives GB, while 4 matches no country.
        assertSame(NFCountry.GB, NFCountry.findInstance(2));
        // `UNKNOWN_REGION` is a constant of its own, with id ZZ.
        assertEquals("ZZ", NFCountry.UNKNOWN_REGION.getId());
        assertTrue(NFCountry.getAll().contains(NFCountry.findInstance("BR")));
        // AN is still accepted as a code.
        assertEquals("AN", NFCountry.findInstance("AN").getId());
        assertSame(NFCountry.CA, TypeManager.findObject(ISOCountry.class, "CA"));
        // `findObjects` returns results in the order of the ids given.
        assertEquals(Arrays.asList(NFCountry.US, NFCountry.GB),
                TypeManager.findObjects(ISOCountry.class, Arrays.asList("US", "GB")));
        assertEquals("GB", TypeManager.encode(NFCountry.GB));
        assertSame(NFCountry.GB, TypeManager.decode("GB", ISOCountry.class));
        // `toString` shows the base type, the concrete class and the id.
        assertEquals("{ISOCountry/NFCountry#US}", NFCountry.US.toString());
        // Codes are case-sensitive, and null fails with `IllegalArgumentException` just like an
        // unknown code.
        for (String bad : new String[] {"XX", "us", null}) {
            try {
                NFCountry.findInstance(bad);
                fail(bad + " is no country");
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            NFCountry.findInstance(4);
            fail("4 is no legacy country id");
        } catch (IllegalArgumentException expected) {
        }
        // ISOCountry adds nothing to IdObject, so an unknown code still gives an object that
        // holds it, equal to no country.
        ISOCountry unknown = TypeManager.findObject(ISOCountry.class, "XX");
        assertEquals("XX", unknown.getId());
        assertFalse(NFCountry.getAll().contains(unknown));
    }

    @Test
    public void aTypeWithoutManagerGetsAProxyHoldingTheId() {
        // `DeviceType` has no manager, so the object returned only holds the id 12.
        DeviceType d = TypeManager.findObject(DeviceType.class, 12);
        assertEquals(Integer.valueOf(12), d.getId());
        assertSame(DeviceType.class, d.getBaseType());
        // `asA` to its own base type returns the same object.
        assertSame(d, d.asA(DeviceType.class));
        // Such objects compare by id: 12 equals another lookup of 12 and differs from 13.
        assertEquals(d, TypeManager.findObject(DeviceType.class, 12));
        assertFalse(d.equals(TypeManager.findObject(DeviceType.class, 13)));
        // The hash code is the integer id itself.
        assertEquals(12, d.hashCode());
        try {
            // Fails with `IllegalArgumentException` even though "12" is a valid number.
            TypeManager.decode("12", DeviceType.class);
            fail("decode needs a manager");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void registeredConstantsAreFoundAndAnUnknownIdFails() {
        // Looked up before any constant is read in this JVM (the typeManagerMBeans test, which
        // may run first, looks up VRole only).
        VCountry found = TypeManager.findObject(VCountry.class, 1);
        assertSame(VCountry.USA, found);
        // `VRole` ids lie above 100: WRITER is 105, while ACTOR and DIRECTOR are 103 and 104.
        assertSame(VRole.WRITER, TypeManager.findObject(VRole.class, 105));
        List<VRole> roles = TypeManager.findObjects(VRole.class, Arrays.asList(103, 104));
        assertEquals(Arrays.asList(VRole.ACTOR, VRole.DIRECTOR), roles);
        try {
            // No `VCountry` has id 9, and the error message must name that id.
            TypeManager.findObject(VCountry.class, 9, VCountryMarker.class);
            fail("no country 9");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("with id 9"));
        }
        try {
            // GBR is a `VCountry` but not a `VCountryMarker`, so `asA` throws
            // `ClassCastException`.
            VCountry.GBR.asA(VCountryMarker.class);
            fail("no manager makes that type");
        } catch (ClassCastException expected) {
        }
    }

    /**
     * Declared here only as a target type that GBR does not implement.
     */
    interface VCountryMarker extends VCountry {
        void extra();
    }

    @Test
    public void serializableWrapperKeepsTheIdAndEquality() throws Exception {
        // A `SimpleVideo` with id 5 is wrapped so it can go through Java serialization.
        Video video = new SimpleVideo(5);
        SerializableVideo wrapped = SerializableVideo.wrap(video);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(wrapped);
        out.close();
        Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The deserialized copy is a new object, yet it equals both the wrapper and the plain
        // video in either direction and has the same hash code.
        assertNotSame(wrapped, back);
        assertEquals(wrapped, back);
        assertEquals(back, video);
        assertEquals(video, back);
        assertEquals(video.hashCode(), back.hashCode());
        assertEquals(Integer.valueOf(5), ((Video) back).getId());
    }

    @Test
    public void typeManagerMBeansCountHitsAndMisses() throws Exception {
        // Registers the MBeans; the one for `VRole` is found by a pattern on its class key
        // property.
        TypeManagerMBean.initialize();
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        Set<ObjectName> names = mbs.queryNames(new ObjectName("com.netflix.type.TypeManager:class=com.netflix.type.VRole,*"), null);
        assertEquals(1, names.size());
        ObjectName name = names.iterator().next();
        // Counters are read as strings and parsed, and these baselines let the assertions check
        // the change whatever ran before.
        long hits = Long.parseLong((String) mbs.getAttribute(name, "# objects found"));
        long misses = Long.parseLong((String) mbs.getAttribute(name, "# objects missed"));
        // The first lookup of the JVM by ID: the constants must be there without being read.
        assertEquals(Integer.valueOf(106), TypeManager.findObject(VRole.class, 106).getId());
        assertEquals(hits + 1, Long.parseLong((String) mbs.getAttribute(name, "# objects found")));
        // No `VRole` has id 1, so this lookup adds one miss.
        TypeManager.findObject(VRole.class, 1);
        assertEquals(misses + 1, Long.parseLong((String) mbs.getAttribute(name, "# objects missed")));
        // The counter is writable and can be reset by setting it to 0.
        mbs.setAttribute(name, new javax.management.Attribute("# objects found", 0L));
        assertEquals("0", mbs.getAttribute(name, "# objects found"));
    }
}
