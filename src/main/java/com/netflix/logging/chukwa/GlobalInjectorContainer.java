/*
 * Keeps a process-wide registry of Guice injectors keyed by module name, backed by a concurrent
 * map. shutdown closes each injector's LifecycleManager and then empties the registry.
 */
package com.netflix.logging.chukwa;

import com.google.inject.Injector;
import com.netflix.governator.lifecycle.LifecycleManager;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalInjectorContainer {
     private static Map<String, Injector> injectorMap = new ConcurrentHashMap<String, Injector>();

    public static Injector get(String modulename) {
        return injectorMap.get(modulename);
    }

    public static void put(String modulename, Injector injector) {
        injectorMap.put(modulename, injector);
    }

    public static Collection<Injector> getAllInjectors() {
        return injectorMap.values();
    }

    public static void shutdown(){
        // If one close throws, the loop stops and the clear below is skipped, so the map keeps
        // every entry.
        for(Injector injector: injectorMap.values()){
            LifecycleManager lifecycleManager = injector.getInstance(LifecycleManager.class);
            lifecycleManager.close();
        }
       injectorMap.clear();
    }
}
