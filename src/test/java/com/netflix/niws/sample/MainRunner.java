package com.netflix.niws.sample;

/**
 * Runs a sample's main and says when it has returned. The samples' Jersey servers scan the
 * class path named by java.class.path for resources; its reader cannot read classes newer than
 * Java 8, which some libraries hold, so the scan is narrowed to the folders named by the
 * property niws.sample.scanpath.
 */
public class MainRunner {

    public static final String RETURNED = "MAIN-RETURNED";

    public static void main(String[] args) throws Exception {
        String scanPath = System.getProperty("niws.sample.scanpath");
        if (scanPath != null) {
            System.setProperty("java.class.path", scanPath);
        }
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        System.out.println(RETURNED);
        System.exit(0);
    }
}
