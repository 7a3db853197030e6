/*
 * Stand-in for the hardware security module's JCA provider ("IngrianProvider"). It does the work in
 * software: its ciphers and signatures are BouncyCastle's, taken over entry by entry, and its keys
 * come from the software key store an NAESession opens. Registered by the first NAESession.
 */
package com.ingrian.security.nae;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class IngrianProvider extends Provider {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "IngrianProvider";

    public IngrianProvider() {
        super(NAME, 1.0, "Software stand-in of the hardware security module's provider");
        for (java.util.Map.Entry<Object, Object> e : new BouncyCastleProvider().entrySet()) {
            String k = (String) e.getKey();
            if (k.startsWith("Cipher.") || k.startsWith("Signature.") || k.startsWith("Alg.Alias.Cipher.")
                    || k.startsWith("Alg.Alias.Signature.")) {
                put(k, e.getValue());
            }
        }
    }

    static synchronized void register() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new IngrianProvider());
        }
    }
}
