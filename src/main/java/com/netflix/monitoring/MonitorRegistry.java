/*
 * Publishes selected members of arbitrary objects through JMX. registerObject builds an ObjectName
 * from the namespace, the simple class name and the first @MonitorId field. It wraps the object in
 * a MonitoredObject and registers that with the platform MBean server. Two maps are guarded by the
 * registry's own lock: registered, from each object (by identity) to its name, and namespaces,
 * from each name to its group in registration order, which getRegisteredObjectNames filters.
 * MonitoredObject scans the class hierarchy once for @Monitor members, then reads a member
 * reflectively each time its attribute is requested, so values are live.
 */
package com.netflix.monitoring;

import java.lang.management.ManagementFactory;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Registers objects as MBeans in the platform MBean server, under
 * {@code com.netflix.MonitoredResources:type=<namespace>,name=<simple class name>[,instance=<@MonitorId>]}.
 * Every field or getter annotated with {@link Monitor} (or servo's {@code @Monitor}) becomes an
 * attribute whose value is a composite of its "CurrentValue" (read when asked) and its "Type".
 */
public final class MonitorRegistry {

    public static final String DOMAIN = "com.netflix.MonitoredResources";

    /** Groups of registered objects; PLATFORM holds the platform's own clients and pools. */
    public enum Namespace {
        APPLICATION,
        PLATFORM
    }

    /**
     * The constructor is private, so every caller shares these maps and the one MBean server.
     */
    private static final MonitorRegistry INSTANCE = new MonitorRegistry();

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    /**
     * Keyed by identity, not equals, so two equal but distinct objects are tracked separately.
     */
    private final Map<Object, ObjectName> registered = new IdentityHashMap<Object, ObjectName>();
    /**
     * An object registered again moves to the end, because unRegisterObject removes its name
     * before the put in registerObject.
     */
    private final Map<ObjectName, Namespace> namespaces = new LinkedHashMap<ObjectName, Namespace>();

    private MonitorRegistry() {
    }

    public static MonitorRegistry getInstance() {
        return INSTANCE;
    }

    public void registerObject(Object obj) {
        registerObject(Namespace.APPLICATION, obj);
    }

    /**
     * Registers obj, replacing an earlier registration of obj or of another object with the same
     * class and id.
     */
    public synchronized void registerObject(Namespace namespace, Object obj) {
        // Drops obj's previous registration first, since its @MonitorId value, and so its name,
        // may have changed since then.
        unRegisterObject(obj);
        try {
            ObjectName name = objectName(namespace, obj);
            // The name may belong to another object of the same class and id. That registration is
            // replaced, and its entry in registered is dropped so the old object no longer maps to
            // a name. Its namespaces entry is overwritten by the put below.
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
                registered.values().remove(name);
            }
            // Map entries are written only after the MBean server accepts the registration, so a
            // failure leaves no entry for obj; its earlier registration is already gone by then.
            server.registerMBean(new MonitoredObject(obj), name);
            registered.put(obj, name);
            namespaces.put(name, namespace);
        } catch (JMException e) {
            throw new IllegalStateException("Cannot register " + obj.getClass().getName() + " as an MBean", e);
        }
    }

    public synchronized void unRegisterObject(Object obj) {
        // Removing the map entry first means a JMException below still leaves obj untracked.
        ObjectName name = registered.remove(obj);
        if (name == null) {
            return;
        }
        namespaces.remove(name);
        try {
            server.unregisterMBean(name);
        } catch (InstanceNotFoundException e) {
            // Already gone from the MBean server.
        } catch (JMException e) {
            throw new IllegalStateException("Cannot unregister " + name, e);
        }
    }

    public synchronized ObjectName[] getRegisteredObjectNames(Namespace namespace) {
        List<ObjectName> names = new ArrayList<ObjectName>();
        for (Map.Entry<ObjectName, Namespace> e : namespaces.entrySet()) {
            if (e.getValue() == namespace) {
                names.add(e.getKey());
            }
        }
        return names.toArray(new ObjectName[names.size()]);
    }

    private static ObjectName objectName(Namespace namespace, Object obj) throws JMException {
        // Example: an object of class Cache in APPLICATION whose @MonitorId field holds 7 gives
        // com.netflix.MonitoredResources:type=APPLICATION,name=Cache,instance=7.
        StringBuilder sb = new StringBuilder(DOMAIN).append(":type=").append(namespace.name())
                .append(",name=").append(value(obj.getClass().getSimpleName()));
        // Only fields count, and only the first annotated one found, with the subclass searched
        // first. A null value there means no instance key at all, even if a superclass has another
        // id field.
        for (AccessibleObject member : members(obj.getClass())) {
            if (member instanceof Field && member.isAnnotationPresent(MonitorId.class)) {
                Object id = read(member, obj);
                if (id != null) {
                    sb.append(",instance=").append(value(id.toString()));
                }
                break;
            }
        }
        return new ObjectName(sb.toString());
    }

    /** Quotes a key value only where ObjectName needs it, since quotes stay in getKeyProperty. */
    private static String value(String s) {
        // Values made only of characters that need no quoting pass through unchanged; a value such
        // as a,b becomes "a,b" so the name still parses.
        return s.matches("[^,=:\"*?\\n]+") ? s : ObjectName.quote(s);
    }

    private static List<AccessibleObject> members(Class<?> type) {
        List<AccessibleObject> members = new ArrayList<AccessibleObject>();
        // Stops before Object, so Object's own methods are never scanned; each class's fields are
        // listed before its methods.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            Collections.addAll(members, c.getDeclaredFields());
            Collections.addAll(members, c.getDeclaredMethods());
        }
        return members;
    }

    private static Object read(AccessibleObject member, Object obj) {
        try {
            // A static member is read with a null target.
            member.setAccessible(true);
            Object target = Modifier.isStatic(((Member) member).getModifiers()) ? null : obj;
            // A method is invoked with no arguments, so a method that takes parameters fails here.
            // Any failure, including an exception thrown by a getter, becomes
            // IllegalStateException.
            return member instanceof Field ? ((Field) member).get(target) : ((Method) member).invoke(target);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + member, e);
        }
    }

    /** The MBean of one registered object: one attribute per monitored member. */
    private static final class MonitoredObject implements DynamicMBean {
        private static final String[] ITEMS = {"CurrentValue", "Type"};

        private final Object obj;
        /**
         * Attribute name to member in scan order; types holds the matching Monitor type name. Both
         * maps are filled only in the constructor.
         */
        private final Map<String, AccessibleObject> members = new LinkedHashMap<String, AccessibleObject>();
        private final Map<String, String> types = new LinkedHashMap<String, String>();
        private final MBeanInfo info;

        MonitoredObject(Object obj) {
            this.obj = obj;
            List<MBeanAttributeInfo> attrs = new ArrayList<MBeanAttributeInfo>();
            for (AccessibleObject member : members(obj.getClass())) {
                String name;
                String type;
                String description;
                // When a member carries both annotations, this project's Monitor supplies the
                // name, type and description.
                Monitor own = member.getAnnotation(Monitor.class);
                com.netflix.servo.annotations.Monitor servo = member.getAnnotation(com.netflix.servo.annotations.Monitor.class);
                if (own != null) {
                    name = own.dataSourceName();
                    type = own.type().name();
                    description = own.description();
                } else if (servo != null) {
                    name = servo.name();
                    type = servo.type().name();
                    description = servo.description();
                } else {
                    continue;
                }
                // The first member found keeps the name. Fields come before methods within a
                // class, so a field also beats a method of the same name.
                if (members.containsKey(name)) {
                    continue; // a subclass's member of the same name wins
                }
                members.put(name, member);
                types.put(name, type);
                // Read-only, typed as CompositeData; an annotation with an empty description falls
                // back to the attribute name.
                attrs.add(new MBeanAttributeInfo(name, CompositeData.class.getName(),
                        description.isEmpty() ? name : description, true, false, false));
            }
            // The MBean exposes no constructors, operations or notifications.
            info = new MBeanInfo(obj.getClass().getName(), "Monitored " + obj.getClass().getSimpleName(),
                    attrs.toArray(new MBeanAttributeInfo[attrs.size()]), null, null, null);
        }

        @Override
        public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException {
            AccessibleObject member = members.get(attribute);
            if (member == null) {
                throw new AttributeNotFoundException(attribute);
            }
            Object value = read(member, obj);
            // Atomic counters are unwrapped so they get a numeric open type instead of being
            // turned into text.
            if (value instanceof AtomicLong) {
                value = ((AtomicLong) value).get();
            } else if (value instanceof AtomicInteger) {
                value = ((AtomicInteger) value).get();
            }
            OpenType<?> openType = openType(value);
            // A value with no matching simple type is sent as its toString text; null stays null
            // under STRING.
            if (openType == SimpleType.STRING && value != null) {
                value = value.toString();
            }
            try {
                // Built per call because the CurrentValue type follows the value just read.
                // Example: an AtomicLong holding 42 gives CurrentValue 42 typed LONG and Type set
                // to the member's Monitor type name.
                CompositeType type = new CompositeType(attribute, attribute, ITEMS, ITEMS,
                        new OpenType<?>[] {openType, SimpleType.STRING});
                return new CompositeDataSupport(type, ITEMS, new Object[] {value, types.get(attribute)});
            } catch (OpenDataException e) {
                throw new MBeanException(e);
            }
        }

        /**
         * Anything else, including null and Character, maps to STRING.
         */
        private static OpenType<?> openType(Object value) {
            if (value instanceof Integer) {
                return SimpleType.INTEGER;
            } else if (value instanceof Long) {
                return SimpleType.LONG;
            } else if (value instanceof Double) {
                return SimpleType.DOUBLE;
            } else if (value instanceof Float) {
                return SimpleType.FLOAT;
            } else if (value instanceof Short) {
                return SimpleType.SHORT;
            } else if (value instanceof Byte) {
                return SimpleType.BYTE;
            } else if (value instanceof Boolean) {
                return SimpleType.BOOLEAN;
            }
            return SimpleType.STRING;
        }

        @Override
        public AttributeList getAttributes(String[] attributes) {
            AttributeList list = new AttributeList();
            for (String name : attributes) {
                try {
                    // Each name goes through getAttribute, so an unknown name or a failing read
                    // drops only that entry.
                    list.add(new Attribute(name, getAttribute(name)));
                } catch (Exception e) {
                    // Unreadable attributes are left out, as the MBean server does.
                }
            }
            return list;
        }

        @Override
        public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
            // Every attribute is read-only, so any write is refused as if the attribute did not
            // exist.
            throw new AttributeNotFoundException(attribute.getName() + " is read-only");
        }

        @Override
        public AttributeList setAttributes(AttributeList attributes) {
            return new AttributeList();
        }

        @Override
        public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException {
            throw new ReflectionException(new NoSuchMethodException(actionName));
        }

        @Override
        public MBeanInfo getMBeanInfo() {
            return info;
        }
    }
}
