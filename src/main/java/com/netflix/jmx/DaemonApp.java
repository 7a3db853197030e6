/*
 * Skeleton for a daemon application on the JMX server base. The constructor resolves the
 * environment and, by default, loads cascaded configuration named after getAppName. start turns
 * that application's configuration into properties and initializes the platform library, and
 * cleanResources shuts the libraries down from the shutdown hook. The running flag, which
 * subclasses set, backs the Running attribute and the status text, and showUsage prints start,
 * stop and status command lines.
 */
package com.netflix.jmx;

import com.netflix.config.NetflixConfiguration;
import com.netflix.library.NFLibraryHelper;
import com.netflix.library.NFLibraryManager;
import com.netflix.library.NFLibraryRegistry;
import com.netflix.platform.core.PlatformManager;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DaemonApp extends  BasicNfxJMXServerImpl implements NfxJMXServer {

    private boolean running;

	/**
	 * Read remotely through the client's isRunning command as attribute Running.
	 */
	public boolean isRunning() {
		return running;
	}

	public void cleanResources() {
        try {
            NFLibraryRegistry.shutdownAllLibraries();
        } catch (Exception e) {
            // Errors are logged, not rethrown, so the shutdown hook finishes normally.
            log.error("Error cleaning resources :", e);
        }
    }


    /**
     * For example, an app named Foo that is not running reports Foo is NOT running.
     */
    public String status() {
        return running ?
                getAppName() + " is running" :
                getAppName() + " is NOT running";
    }

    protected DaemonApp() throws Exception {
        this(true);
    }
    
    protected DaemonApp(boolean loadAppConfig) throws Exception {

        // The superclass constructor has already registered the MBean and hook before this runs;
        // getEnvironment also sets the system property if it was absent.
        String env = getEnvironment();
        log.info("The environment property for netflix.environment is : " + env);
        if (loadAppConfig) {
            NFLibraryHelper.loadCascadedConfiguration(getAppName(), null, false);
        }
    }

    protected void start() throws Exception  {

        Configuration config =
                NetflixConfiguration.getInstance()
                        .getConfiguration(getAppName());

        Properties props = NetflixConfiguration.getProperties(config);

        // load the platform library
        NFLibraryManager.initLibrary(PlatformManager.class, props, true, false);
    }

    protected void setRunning(boolean running) {
        this.running = running;
    }

   protected static void showUsage(String className) {
         // When the properties file is missing or lacks JMX_PORT, the printed commands show the
         // placeholder <JMX_PORT>.
         String jmxPort = getAppCtlProperties().getProperty("JMX_PORT","<JMX_PORT>");
         System.out.println("start  : java -jar daemon.jar "+ className);
         System.out.println("stop   : java -cp lib/platform.jar com.netflix.jmx.BasicNfxJMXClientImpl "+ className +" stop   localhost " + jmxPort);
         System.out.println("status : java -cp lib/platform.jar com.netflix.jmx.BasicNfxJMXClientImpl "+ className +" status localhost " + jmxPort);
    }

    protected abstract String getAppName();


    private static Properties getAppCtlProperties() {
        // For example, environment test reads test-appctl.properties relative to the working
        // directory.
        String envFileName = getEnvironment() + "-appctl.properties";
        Properties props = new Properties();
        FileInputStream in = null;
        try {
            in = new FileInputStream(envFileName);
            props.load(in);
        } catch (Exception safeToIgnorre) {
            // ignore
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                    // ignore
                }
            }
        }
        return props;
    }



    private static String getEnvironment() {
        // An explicit system property wins; otherwise two specific user names map to prod and
        // test, anyone else gets dev, and the result is stored so later reads agree.
        String env = System.getProperty("netflix.environment");
        if (env == null) {
            String userName = System.getProperty("user.name");
            String environment = "pushadmin".equals(userName) ? "prod" :
                    "pushtest".equals(userName) ? "test" : "dev";
            System.setProperty("netflix.environment", environment);
            env = environment;
        }
        return env;
    }


    /**
     * Logger named after the runtime subclass; as an instance field it is assigned only after the
     * superclass constructor returns.
     */
    private final Log log =
            LogFactory.getLog(this.getClass().getName());

}
