package com.netflix.cryptexclient.bootstrap;

import com.netflix.cryptexclient.ICipherContext;

/**
 * Different password policies can apply at various times, namely when dealing with storing password in unencrypted
 * formats (e.g. in property files), or in encrypted formats.
 * 
 * 
 */
public enum PasswordPolicy {
    /**
     * The plaintext policy supports passwords stored in unencrypted format that is returned as is
     */
    PLAIN {
        @Override
        public String toPlainText(ICipherContext context, String password) {
            return password;
        }
    },
    /**
     * Encrypted passwords are decrypted using the provided cipher context.
     */
    ENCRYPTED {
        @Override
        public String toPlainText(ICipherContext context, String password) {
            return context.decrypt(password);
        }
    };

    /**
     * Based on the password policy, convert the provided password to plaintext using the provided decryption context
     * 
     * @param context
     *            to be used for decryption, if necessary
     * @param password
     *            to be processed
     * @return plaintext of the password
     */
    abstract public String toPlainText(ICipherContext context, String password);
}
