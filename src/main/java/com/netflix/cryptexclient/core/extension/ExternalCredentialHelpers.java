package com.netflix.cryptexclient.core.extension;

import com.netflix.cryptexclient.CryptexClientManager;

/**
 * Each factory call returns a new helper instance. Nothing is cached or shared.
 */
public class ExternalCredentialHelpers {

    public static LunaHelper newLunaHelper() {
        return new LunaHelper();
    }

    public static NdcIngrianHelper newNdcIngrianHelper() {
        return new NdcIngrianHelper();
    }

    public static CloudIngrianHelper newCloudIngrianHelper() {
        return new CloudIngrianHelper();
    }

    /**
     * Returns a helper based on the current 3rd party provider.
     * If not using Luna and we're in a data center;
     * returns the NdcIngrianHelper which uses the pgo enforced crypto authentication.
     * @return helper
     */
    public static IThirdPartyCredentialHelper newExternalCredentialHelper() {
        // Luna takes precedence: when IS_USING_LUNA is set, the datacenter check is never made.
        // Otherwise the datacenter check chooses between the NDC and cloud helpers.
        if(CryptexClientManager.Configurations.IS_USING_LUNA.get()) {
            return newLunaHelper();
        } else if(CryptexClientManager.isInDatacenter()) {
            return newNdcIngrianHelper();
        } else {
            return newCloudIngrianHelper();
        }
    }

}
