package com.netflix.cryptexclient.util;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives the key that wraps keys for a client crypto context from the context's encryption and
 * MAC keys: HMAC-SHA256 under the MAC key over the encryption key, cut to 128 bits of AES.
 */
public class MSLUtil {
    public static final String MSL_WRAPPING_ALGORITHM = "AES";

    public static byte[] deriveWrappingKey(byte[] encKey, byte[] macKey) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
        return Arrays.copyOf(mac.doFinal(encKey), 16);
    }
}
