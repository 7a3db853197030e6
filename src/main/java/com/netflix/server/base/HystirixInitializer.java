package com.netflix.server.base;

import com.netflix.karyon.server.InitializationPhaseInterceptor;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.nfhystrix.plugins.NFHystrixPlugins;

import java.util.EnumSet;

/**
 * Initializes Hystrix with the Netflix plugins on create, unless the system
 * property "nf.hystrix.initializeOnStartup" is "false".
 */
public class HystirixInitializer implements InitializationPhaseInterceptor {

	private static final ILog LOG = LogManager.getLogger(HystirixInitializer.class);

    @Override
    public void onPhase(Phase p) {
        try {
            // Only do this if the property is not false
            if (!("false".equals(System.getProperty("nf.hystrix.initializeOnStartup")))) {
            	NFHystrixPlugins.initialize();
            	LOG.info("Hystrix initialized with Netflix plugins.");
            }
        } catch (Exception e) {
            // Plugin failure reaches the caller of onPhase as an unchecked exception instead of
            // being swallowed.
            throw new RuntimeException(
                    "Failed to initialize Hystrix (DependencyCommand).", e);
        }
    }

    @Override
    public EnumSet<Phase> interestedIn() {
        // Only the create phase triggers onPhase.
        return EnumSet.of(Phase.OnCreate);
    }
}
