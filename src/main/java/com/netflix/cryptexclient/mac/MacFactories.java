package com.netflix.cryptexclient.mac;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A factory class where various Mac algorithm factories will be created. The factories are registered
 * against the {@link MacSpec} associated with Mac algorithm.
 * 
 */
public class MacFactories {
    private static final ILog logger = LogManager.getLogger(MacFactories.class);
    private final Map<MacSpec, IMacFactory> macFactoryRegistry;

    private MacFactories() {
        // The provider is added before the registry is built, and a MAC adapter is created only
        // when a factory is later asked for one.
        Security.addProvider(new BouncyCastleProvider());
        macFactoryRegistry = createMacFactoryRegistry();        
    }
    
    /**
     * This field must stay below logger: the constructor runs during static initialisation and the
     * default branch logs, so a null logger would fail there.
     */
    private static final MacFactories INSTANCE = new MacFactories();

    public static MacFactories getInstance() {
        return INSTANCE;
    }

    /**
     * Go through all {@link MacSpec}s and set their corresponding {@link IMacFactory} against all {@link MacSpec}
     * based upon the {@link MacType}.
     * 
     */
    private Map<MacSpec, IMacFactory> createMacFactoryRegistry() {
        final Map<MacSpec, IMacFactory> registry = new HashMap<MacSpec, IMacFactory>();

        // Every spec is visited once; a spec whose type has no case is only logged and gets no
        // factory.
        for (final MacSpec spec : MacSpec.values()) {
            switch (spec.getMacType()) {
            case HMAC:
                registry.put(spec, new IMacFactory() {
                    @Override
                    public IMac getMacInstance() throws MacException {
                        // Each call makes a new adapter, so callers never share MAC state through
                        // a factory.
                        return new JceMacAdapter(spec);
                    }
                });
                break;
            case OMAC:
                registry.put(spec, new IMacFactory() {
                    @Override
                    public IMac getMacInstance() throws MacException {
                        return new BCMacAdapter(new CMacConfiguration(spec));
                    }
                });
                break;
            case CBC_MAC:
                registry.put(spec, new IMacFactory() {
                    @Override
                    public IMac getMacInstance() throws MacException {
                        return new BCMacAdapter(new CbcBlockCipherMacConfiguration(spec));
                    }
                });
                break;
            default:
                logger.info(String.format("Mac specification %s of type %s is not supported yet. ", spec, spec.getMacType()));
                break;
            }
        }
        return registry;

    }

    /**
     * Retrieve the registered {@link IMacFactory} against the given {@link MacSpec}, which is typically
     * used by client application to retrieve the available factories.
     * 
     */
    public IMacFactory getMacFactory(final MacSpec spec) {
        // Returns null for a spec that was skipped during registration.
        return macFactoryRegistry.get(spec);
    }
    
    /**
     * Retrieve all the registered supported {@link MacSpec}s. 
     */
    public Set<MacSpec> getSupportedMacSpecs() {
        // A live key view of the registry; removing from it removes the factory, and its order is
        // not fixed.
        return macFactoryRegistry.keySet();
    }
}
