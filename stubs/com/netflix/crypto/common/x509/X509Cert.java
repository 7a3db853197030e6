/*
 * Stand-in for the crypto library's X.509 certificate reader, as used by its one caller (a log
 * summary of a keystore); it hands the parsing on to the JDK's certificate factory.
 */
package com.netflix.crypto.common.x509;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

public class X509Cert {
    private final X509Certificate cert;

    private X509Cert(X509Certificate cert) {
        this.cert = cert;
    }

    public static X509Cert decode(byte[] encoded) throws GeneralSecurityException {
        return new X509Cert((X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded)));
    }

    public Principal getSubjectName() {
        return cert.getSubjectX500Principal();
    }

    public Principal getIssuerName() {
        return cert.getIssuerX500Principal();
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }
}
