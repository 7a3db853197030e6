/*
 * Holds one shared instance that reads netflix.environment when the class loads and marks
 * production mode when the value is "prod". In production mode, verifyCipherSpecWithEnvironment
 * rejects any cipher spec whose algorithm is NONE.
 */
package com.netflix.cryptexclient.localclient;

import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CipherSpecException;
import com.netflix.cryptexclient.core.IAccessControlEnforcer;

import java.io.FileNotFoundException;

import org.apache.commons.configuration.ConfigurationException;

public class AccessControlEnforcerImpl implements IAccessControlEnforcer {
    /**
     * The instance is created eagerly, so a configuration failure in update() surfaces when the
     * class is loaded.
     */
    private static AccessControlEnforcerImpl instance = new AccessControlEnforcerImpl();

    public static AccessControlEnforcerImpl getInstance() {
        return instance;
    }

    private NetflixConfiguration nflxConfig;

    /**
     * This is volatile so that a value set by update() on one thread is seen by other threads.
     * update() only ever sets it true; a later non-prod value leaves it true.
     */
    private volatile boolean isRunningInProductionMode;

    private AccessControlEnforcerImpl() {
        //Invoke the initialization routine
        update();
    }

    @Override
    public void verifyCipherSpecWithEnvironment(CipherSpec cipherSpec) {
        // Throws only in production mode with algorithm NONE; every other combination passes
        // silently.
        if ( isRunningInProductionMode && CipherSpec.Algorithm.NONE == cipherSpec.getAlg() ) {
            throw new CipherSpecException("The specified cipher spec:'" + cipherSpec.toString() + " is not allowed to used in production environment");
        }
    }

    @Override
    public boolean isRunningInProductionMode() {
        return isRunningInProductionMode;
    }

    public void update(){
        // A missing configuration file and a configuration error both surface as
        // IllegalStateException.
        try{
            nflxConfig = NetflixConfiguration.getInstance();
            String env = nflxConfig.getString("netflix.environment");
            if ( "prod".equals(env) ){
                isRunningInProductionMode = true;
            }
        }catch(FileNotFoundException fnfe){
            throw new IllegalStateException("Unable to get an instance of NetflixConfiguration");
        }catch(ConfigurationException e){
            throw new IllegalStateException("Unable to get an instance of NetflixConfiguration");
        }
    }
}
