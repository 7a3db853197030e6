/*
 * Checks Registrar on a small annotated module graph: web depends on cache and db, cache on db,
 * and ping and pong on each other. Registering a class also pulls in its dependsOn classes, and
 * the dependency order puts dependencies first. open runs in that order and close in reverse,
 * while configure reaches only the module that has a @ConfigureMethod. CALLS records each
 * lifecycle call in order and is cleared by the test that reads it.
 */
package com.netflix.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netflix.module.annotation.CloseMethod;
import com.netflix.module.annotation.ConfigureMethod;
import com.netflix.module.annotation.Module;
import com.netflix.module.annotation.OpenMethod;
import com.netflix.module.annotation.StatusMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RegistrarTest {

    static final List<String> CALLS = new ArrayList<String>();

    @Module(alias = "web", dependsOn = {Cache.class, Db.class})
    public static class Web {
        @ConfigureMethod
        public void configure() {
            CALLS.add("configure web");
        }

        @OpenMethod
        public static void open() {
            // A static method is accepted as the open method too.
            CALLS.add("open web");
        }

        @CloseMethod
        public void close() {
            CALLS.add("close web");
        }

        @StatusMethod
        public Status status() {
            return Status.INITIALIZED;
        }
    }

    @Module(alias = "cache", dependsOn = Db.class)
    public static class Cache {
        @OpenMethod
        public void open() {
            CALLS.add("open cache");
        }

        @CloseMethod
        public void close() {
            CALLS.add("close cache");
        }
    }

    @Module(alias = "db")
    public static class Db {
        @OpenMethod
        public void open() {
            CALLS.add("open db");
        }

        @CloseMethod
        public void close() {
            CALLS.add("close db");
        }
    }

    @Module(alias = "ping", dependsOn = Pong.class)
    public static class Ping {
    }

    @Module(alias = "pong", dependsOn = Ping.class)
    public static class Pong {
    }

    @Test
    public void modulesRunInDependencyOrder() throws Exception {
        CALLS.clear();
        Registrar registrar = new Registrar();
        // Surrounding spaces and a trailing comma in the list are tolerated. Only Web is named;
        // cache and db come in through dependsOn.
        registrar.initFromListOfComponentClassesToRegister(" " + Web.class.getName() + " , ");
        assertEquals("[db, cache, web]", registrar.getDependencyOrder().toString());
        assertTrue(registrar.getCycles().isEmpty());

        registrar.configure();
        registrar.open();
        registrar.close();
        assertEquals(Arrays.asList("configure web", "open db", "open cache", "open web", "close web", "close cache", "close db"), CALLS);
        // A module with no @StatusMethod reports UNKNOWN; web's status method returns INITIALIZED.
        assertEquals(Status.INITIALIZED, ModuleImpl.createModule(Web.class).status());
        assertEquals(Status.UNKNOWN, ModuleImpl.createModule(Db.class).status());
    }

    @Test
    public void cyclesAreReported() throws Exception {
        Registrar registrar = new Registrar();
        registrar.register(Ping.class);
        // Registering ping pulls in pong, and the cycle report begins with the two aliases ping,
        // pong.
        assertTrue(registrar.getCycles().toString(), registrar.getCycles().toString().startsWith("[[ping, pong"));
    }

    @Test
    public void namedRegistrarsKeepTheirOwnModules() throws Exception {
        // Each named registrar keeps its own modules: the cyclic pair in "cyc" doesn't touch the
        // order in "web", and the no-argument getRegistrar() has none.
        NamedRegistrar.getNamedRegistrar().createRegistrar("web").register(Web.class);
        NamedRegistrar.getNamedRegistrar().createRegistrar("cyc").register(Ping.class);
        assertEquals("[db, cache, web]", NamedRegistrar.getNamedRegistrar().getRegistrar("web").getDependencyOrder().toString());
        assertTrue(NamedRegistrar.getNamedRegistrar().getRegistrar().getDependencyOrder().isEmpty());
    }

    @Test(expected = ModuleException.class)
    public void unknownClassFailsRegistration() throws Exception {
        // A name that can't be loaded as a class fails with ModuleException.
        new Registrar().initFromListOfComponentClassesToRegister("com.example.NoSuchModule");
    }
}
