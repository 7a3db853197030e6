package com.netflix.jmx;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * JMX registration helpers
 *
 * @noinspection UnusedDeclaration, WeakerAccess
 */
public class Registration {
    /**
     * Double-quote a <code>value</code> for an object's name if need be
     *
     * @param value value to quote
     * @return the value with quotes added if necessary (otherwise, value deemed safe will be returned as-is)
     * @see ObjectName#quote(String)
     */
    public static String quoteValue(String value) {
        // Quotes only values that contain a comma, equals sign, colon, double quote, asterisk, question mark,
        // backslash or newline. For example, a:b comes back quoted and ab comes back unchanged.
        // null is returned as null.
        if ((value != null) && value.matches(".*[,=:\"\\*\\?\\\\\n].*")) {
            value = ObjectName.quote(value);
        }
        return value;
    }

    /**
     * Register an MBean with the platform MBeanServer
     *
     * @param mBean      MBean to register
     * @param objectName name to register with
     * @throws javax.management.JMException if anything goes wrong
     */
    public static void register(Object mBean, ObjectName objectName) throws JMException {
        // A null bean or name is skipped silently instead of reaching the MBean server.
        if ((mBean == null) || (objectName == null)) {
            return;
        }

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        mbs.registerMBean(mBean, objectName);
    }

    /**
     * Unregister an MBean from the platform MBeanServer
     *
     * @param objectName name to unregister
     */
    public static void unRegister(ObjectName objectName) {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // Unregistering a name that was never registered is a no-op. Only
        // MBeanRegistrationException is rethrown, wrapped unchecked.
        try {
            mbs.unregisterMBean(objectName);
        } catch (InstanceNotFoundException ignored) {
            // not registered, nothing to do
        } catch (MBeanRegistrationException e) {
            throw new RuntimeException(e);
        }
    }
}
