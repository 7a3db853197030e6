/*
 * Stand-in for the SAML toolkit's AccountSettings: the identity provider's side (its sign-on URL
 * and the certificate, base64 DER with or without PEM armour, its responses are signed with).
 */
package com.onelogin;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class AccountSettings {

    private String idpSsoTargetUrl;
    private String certificate;

    public String getIdp_sso_target_url() {
        return idpSsoTargetUrl;
    }

    public void setIdpSsoTargetUrl(String idpSsoTargetUrl) {
        this.idpSsoTargetUrl = idpSsoTargetUrl;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getIdpCert() throws CertificateException {
        String body = certificate.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(body)));
    }
}
