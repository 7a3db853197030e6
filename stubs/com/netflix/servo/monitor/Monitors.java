/*
 * Stand-in for the outside servo Monitors: makes counters and timers, and registers objects with
 * DefaultMonitorRegistry as composite monitors of their @Monitor fields and getters.
 */
package com.netflix.servo.monitor;

import com.netflix.servo.DefaultMonitorRegistry;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class Monitors {

    private static final Map<Object, Monitor<?>> REGISTERED = Collections.synchronizedMap(new IdentityHashMap<Object, Monitor<?>>());

    private Monitors() {
    }

    public static Counter newCounter(String name) {
        return new Counter(MonitorConfig.builder(name).build());
    }

    public static Timer newTimer(String name, TimeUnit unit) {
        return new Timer(MonitorConfig.builder(name).build(), unit);
    }

    public static void registerObject(Object obj) {
        registerObject(null, obj);
    }

    /**
     * A monitor is registered as it is; any other object as a composite monitor named by id (or
     * its class's simple name), tagged with its class, whose parts are its @Monitor members.
     */
    public static void registerObject(String id, Object obj) {
        Monitor<?> monitor = obj instanceof Monitor ? (Monitor<?>) obj : newObjectMonitor(id, obj);
        Monitor<?> previous = REGISTERED.put(obj, monitor);
        if (previous != null) {
            DefaultMonitorRegistry.getInstance().unregister(previous);
        }
        DefaultMonitorRegistry.getInstance().register(monitor);
    }

    public static void unregisterObject(Object obj) {
        Monitor<?> monitor = REGISTERED.remove(obj);
        if (monitor != null) {
            DefaultMonitorRegistry.getInstance().unregister(monitor);
        }
    }

    /**
     * Package-private here, unlike servo's Monitors, where newObjectMonitor is public and code
     * outside the package can call it.
     */
    static CompositeMonitor<Integer> newObjectMonitor(String id, final Object obj) {
        String className = obj.getClass().getSimpleName();
        final MonitorConfig config = MonitorConfig.builder(id != null ? id : className)
                .withTag("class", className).build();
        final List<Monitor<?>> parts = new ArrayList<Monitor<?>>();
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            List<AccessibleObject> members = new ArrayList<AccessibleObject>();
            Collections.addAll(members, c.getDeclaredFields());
            Collections.addAll(members, c.getDeclaredMethods());
            for (final AccessibleObject member : members) {
                com.netflix.servo.annotations.Monitor annotation =
                        member.getAnnotation(com.netflix.servo.annotations.Monitor.class);
                if (annotation == null) {
                    continue;
                }
                member.setAccessible(true);
                final MonitorConfig partConfig = MonitorConfig.builder(annotation.name())
                        .withTags(config.getTags()).withTag("type", annotation.type().name()).build();
                parts.add(new Monitor<Object>() {
                    @Override
                    public MonitorConfig getConfig() {
                        return partConfig;
                    }

                    @Override
                    public Object getValue() {
                        return readMember(member, obj);
                    }
                });
            }
        }
        return new CompositeMonitor<Integer>() {
            @Override
            public List<Monitor<?>> getMonitors() {
                return parts;
            }

            @Override
            public MonitorConfig getConfig() {
                return config;
            }

            @Override
            public Integer getValue() {
                return parts.size();
            }
        };
    }

    private static Object readMember(AccessibleObject member, Object obj) {
        try {
            Object target = java.lang.reflect.Modifier.isStatic(((Member) member).getModifiers()) ? null : obj;
            return member instanceof Field ? ((Field) member).get(target) : ((Method) member).invoke(target);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read monitored member " + member, e);
        }
    }
}
