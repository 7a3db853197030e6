/*
 * Lists the third-party providers, each with a provider name and the symmetric cipher specs and
 * asymmetric algorithms it is blacklisted for; getRelevant picks one of them from configuration.
 */
package com.netflix.cryptexclient.core.extension;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientManager;
import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionAlg;

import java.util.Arrays;
import java.util.List;

/**
 * Providers: 1. Safenet: Ingrian DataSecure 2. Safenet: LUNA
 */
public enum ThirdPartyProviderEnum {
	SAFENET_INGRIAN_DATASECURE("IngrianProvider", new CipherSpec[] {}, new AsymmetricEncryptionAlg[] { AsymmetricEncryptionAlg.RSA_OAEP_1,
			AsymmetricEncryptionAlg.RSA_OAEP_384 }), SAFENET_LUNA("LunaProvider",
					new CipherSpec[] { CipherSpec.DESEDE_128_ECB_PKCS5, CipherSpec.AES_128_ECB_PKCS5, CipherSpec.AES_256_ECB_PKCS5 },
					new AsymmetricEncryptionAlg[] { AsymmetricEncryptionAlg.RSA_OAEP_384 });

	private final CipherSpec[] symBlacklist;
	private final AsymmetricEncryptionAlg[] asyBlacklist;
	private final String providerName;

	private ThirdPartyProviderEnum(String providerName, CipherSpec[] symBlacklist, AsymmetricEncryptionAlg[] asyBlacklist) {
		this.providerName = providerName;
		// The clones keep each constant's arrays separate from the arrays passed in.
		this.symBlacklist = symBlacklist.clone();
		this.asyBlacklist = asyBlacklist.clone();
	}

	public String getProviderName() {
		return providerName;
	};

	/**
	 * Arrays.asList gives a fixed-size list backed by the field, so add and remove throw.
	 */
	public List<CipherSpec> getSymBlacklist() {
		return Arrays.asList(symBlacklist);
	}

	public List<AsymmetricEncryptionAlg> getAsyBlacklist() {
		return Arrays.asList(asyBlacklist);
	}

	/**
	 * Reads IS_USING_LUNA on every call: true gives SAFENET_LUNA and false gives
	 * SAFENET_INGRIAN_DATASECURE.
	 */
	public static ThirdPartyProviderEnum getRelevant() {
		if (CryptexClientManager.Configurations.IS_USING_LUNA.get()) {
			return SAFENET_LUNA;
		}
		return SAFENET_INGRIAN_DATASECURE;
	}
}
