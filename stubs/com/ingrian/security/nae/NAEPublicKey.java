/*
 * Stand-in for the hardware security module's public-key handle, which exports to a plain JCE key.
 */
package com.ingrian.security.nae;

import java.security.PublicKey;

public class NAEPublicKey implements PublicKey {
    private static final long serialVersionUID = 1L;
    private final PublicKey key;

    NAEPublicKey(PublicKey key) {
        this.key = key;
    }

    public PublicKey exportJCEKey() throws Exception {
        return key;
    }

    @Override
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return key.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
