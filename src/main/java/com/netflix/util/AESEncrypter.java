package com.netflix.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts strings with an AES key; cipher text is given as hex digits.
 */
public class AESEncrypter {
    private final SecretKeySpec key;

    public AESEncrypter(SecretKeySpec key) {
        this.key = key;
    }

    /**
     * @param cipherText the cipher text as hex digits
     */
    public String decrypt(String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(hexStringToByteArray(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("Cannot decrypt", e);
        }
    }

    /**
     * "0aff" gives {0x0a, (byte) 0xff}.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
