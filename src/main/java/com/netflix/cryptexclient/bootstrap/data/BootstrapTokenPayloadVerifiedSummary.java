/*
 * Extends the payload summary with a verification status, which toString puts before the inherited
 * text, as in {VerificationStatus=VERIFIED_OK, {...}}.
 */
package com.netflix.cryptexclient.bootstrap.data;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class BootstrapTokenPayloadVerifiedSummary extends BootstrapTokenPayloadSummary {

    private TokenPayloadVerificationStatus verification;

    public BootstrapTokenPayloadVerifiedSummary(BootstrapTokenPayload payload,
            TokenPayloadVerificationStatus verification) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        // The parent builds its summary first, and its exceptions pass through unchanged.
        super(payload);
        this.verification = verification;
    }

    public String toString() {
        return "{VerificationStatus=" + verification + ", " + super.toString() + "}";
    }

}
