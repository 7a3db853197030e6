/*
 * Chooses the ICryptoConfiguration for a key: keys of high sensitivity go to a hardware-backed
 * third-party configuration, and all other keys get a new local CryptexCipherConfiguration. The
 * third-party path reads the client's Luna and Ingrian flags to pick a provider, opens a
 * proprietary session through the shared ThirdPartyCryptoSessionManager, and wraps it in a
 * ThirdPartyCipherConfiguration.
 */
package com.netflix.cryptexclient.core;

import com.ingrian.security.nae.NAESession;
import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.CryptexClientManager;
import com.netflix.cryptexclient.core.extension.ExternalCredentialHelpers;
import com.netflix.cryptexclient.core.extension.IThirdPartyCredentialHelper;
import com.netflix.cryptexclient.core.extension.IngrianCryptoSession;
import com.netflix.cryptexclient.core.extension.LunaCryptoSession;
import com.netflix.cryptexclient.core.extension.ThirdPartyCipherConfiguration;
import com.netflix.cryptexclient.core.extension.ThirdPartyCryptoSessionManager;
import com.netflix.cryptexclient.core.extension.ThirdPartyProviderEnum;
import com.netflix.cryptexclient.exceptions.ThirdPartyCryptoException;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

public class CryptoConfigurations {
	
	private static final ILog logger = LogManager.getLogger(CryptoConfigurations.class);
	private static final boolean debug = logger.isDebugEnabled();
	
	public static ICryptoConfiguration getCipherConfiguration(KeyDefinition key, String lunaUser, String lunaPassword, ThirdPartyProviderEnum thirdPartyPreference) throws ThirdPartyCryptoException {
		ICryptoConfiguration config = null;
		if (key.getSensitivity() == KeySensitivity.High) {
			
			// Only the case where both user and password are null is handled here; in any other
			// case the given values go straight to the third-party lookup below.
			if(lunaUser == null && lunaPassword == null) {
				if(debug){
					logger.debug("user or password is empty. Checking if we can get password from local configuration ");
				}
				// In local mode the credentials come from the external credential helper; outside
				// local mode a high-sensitivity key without credentials is rejected.
				if(CryptexClientManager.Configurations.IS_IN_LOCAL_MODE.get()){
					IThirdPartyCredentialHelper helper = ExternalCredentialHelpers.newExternalCredentialHelper();
					return getThirdPartyCipherConfiguration(helper.getCredentialUserName(), helper.getCredentialPassword(), thirdPartyPreference);
				}else{
					throw new ThirdPartyCryptoException(String.format("The key %s is of high sensitivity, yet it doesn't have user/password for Ingrian. "
							+ "Cryptex client configuration: %s", key, CryptexClientManager.getDescription()));
				}
				
			}
			return getThirdPartyCipherConfiguration(lunaUser,lunaPassword, thirdPartyPreference);
		} else {
			config = new CryptexCipherConfiguration();
		}	
		
		return config;
	}
	
	/**
	 * Returns a fresh instance on each call, but the ciphers and signatures behind it are the
	 * shared per-thread caches.
	 */
	public static CryptexCipherConfiguration getCryptexCipherConfiguration() {		
		return new CryptexCipherConfiguration();
	}	

	public static ThirdPartyCipherConfiguration getThirdPartyCipherConfiguration(String user, String password, ThirdPartyProviderEnum thirdPartyPreference) throws ThirdPartyCryptoException {		
		// At least one of the two provider flags must be on, whatever preference is passed.
		if(!CryptexClientManager.Configurations.IS_USING_INGRIAN.get() && !CryptexClientManager.Configurations.IS_USING_LUNA.get()){
			throw new IllegalStateException("Must be using Ingrian Or Luna to get a third part config");
		}
				
		logger.debug(String.format("Running with HSMs. Initing ThirdPartyHW Session..", NetflixConfiguration.getDatacenter()));
		
		ThirdPartyCryptoSessionManager iConfig = ThirdPartyCryptoSessionManager.getInstance();
		
		// A null preference is filled from the flags, with Luna taking precedence: Luna on gives
		// SAFENET_LUNA, while Luna off and Ingrian on gives SAFENET_INGRIAN_DATASECURE.
		if (thirdPartyPreference == null) {
			thirdPartyPreference = CryptexClientManager.Configurations.IS_USING_LUNA.get() ? ThirdPartyProviderEnum.SAFENET_LUNA : ThirdPartyProviderEnum.SAFENET_INGRIAN_DATASECURE;
		}
		
		if (thirdPartyPreference == ThirdPartyProviderEnum.SAFENET_LUNA) {
			logger.debug("Returning LUNA configuration");
            return new ThirdPartyCipherConfiguration(new LunaCryptoSession(iConfig.getLunaProprietarySession(user,password), iConfig));
        } else if (thirdPartyPreference == ThirdPartyProviderEnum.SAFENET_INGRIAN_DATASECURE) {

			if(iConfig==null){
				throw new IllegalStateException(String.format("Your session has not been initialized. "
					+ "Are you running in proxy mode with %s set to true? ", "netflix.cryptexclient.usingIngrian"));
			}
			// The session is opened with the client's configured password protection type and
			// checked before use, so a null or closed session fails here with
			// IllegalStateException rather than later inside a cipher call.
			NAESession ingrianSession = iConfig.getIngrianProprietarySession(user, password, CryptexClientManager.getPasswordProtectionType());
			
			validateIngrianSession(ingrianSession);

			logger.debug("Returning DATASECURE configuration");
			return new ThirdPartyCipherConfiguration(new IngrianCryptoSession(ingrianSession, iConfig));
		} else {
			// Any other provider enum value is rejected.
			throw new IllegalArgumentException("Unsupported third party type: " + thirdPartyPreference.name());
		}
	}
	
	private static void validateIngrianSession(NAESession ingrianSession) {
		if(ingrianSession == null){
			throw new IllegalStateException(String.format("Ingrian session shouldn't be null. "
					+ "Did you turn on the proxy mode? Current config: %s", CryptexClientManager.getDescription()));
		}
		if(ingrianSession.isClosed()){
			throw new IllegalStateException("The Ingrian session is closed. " 
					+ "Did you close the CryptexClientManager? ");
		}		
	}
	
}
