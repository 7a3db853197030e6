/*
 * Works out this machine's host name once, when the class loads, and returns that cached value on
 * every later call.
 */
package com.netflix.logging.util;

import com.netflix.config.FastProperty;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LoggingUtil {
    private static final String CLOUD_PREFIX = "CLOUD-";
    private static final FastProperty.StringProperty dataCenter = new FastProperty.StringProperty("netflix.datacenter", "ndc");
    private static String hostName = getServerHostName();

    public static String getHostName() {
        return hostName;
    }

    private static String getServerHostName() {
        String hostName = "unknown";
        try {
            // A datacenter value of CLOUD, in any letter case, adds the CLOUD- prefix, so a host
            // named abc becomes "CLOUD-abc".
            if ("CLOUD".equalsIgnoreCase(dataCenter.get())) {
                hostName = CLOUD_PREFIX + InetAddress.getLocalHost().getHostName();
            } else {
                hostName = InetAddress.getLocalHost().getHostName();
            }

            // Names longer than 255 characters are cut to their first 254 characters.
            if (hostName != null && hostName.length() > 255) {
                hostName = hostName.substring(0, 254);
            }
        } catch (UnknownHostException e) {
            System.out.println("Exception = " + e);
            e.printStackTrace();
        }
        return hostName;
    }
}
