package com.netflix.messaging.example;

import java.util.Arrays;
import java.util.Properties;

import com.netflix.library.NFLibraryManager;
import com.netflix.platform.core.PlatformManager;

/**
 * Starts the platform with its MESSAGING component, as the server does before any messaging
 * client runs, then runs the main named by the first argument with the other arguments.
 */
public class ExampleLauncher {

    public static void main(String[] args) throws Exception {
        Properties platform = new Properties();
        platform.setProperty(PlatformManager.PROP_COMPONENTS, "MESSAGING");
        platform.setProperty("LOGGING.namespace", "example");
        platform.setProperty("netflix.messaging.saf", "false");
        NFLibraryManager.initLibrary(PlatformManager.class, platform, true, false);
        Class.forName(args[0]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }
}
