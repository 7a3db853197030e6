/*
 * Stand-in for the hardware security module's random source: the JDK's strong-enough SecureRandom,
 * usable while the session is open.
 */
package com.ingrian.security.nae;

import java.security.SecureRandom;

public class NAESecureRandom extends SecureRandom {
    private static final long serialVersionUID = 1L;
    private final NAESession session;

    public NAESecureRandom(NAESession session) {
        this.session = session;
    }

    @Override
    public synchronized void nextBytes(byte[] bytes) {
        if (session.isClosed()) {
            throw new IllegalStateException("Session of " + session.getUser() + " is closed");
        }
        super.nextBytes(bytes);
    }
}
