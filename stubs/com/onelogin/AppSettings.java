/*
 * Stand-in for the SAML toolkit's AppSettings: the service provider's side of a sign-on (where
 * the identity provider posts its response, and the issuer name).
 */
package com.onelogin;

public class AppSettings {

    private String assertionConsumerServiceUrl;
    private String issuer;

    public String getAssertionConsumerServiceUrl() {
        return assertionConsumerServiceUrl;
    }

    public void setAssertionConsumerServiceUrl(String assertionConsumerServiceUrl) {
        this.assertionConsumerServiceUrl = assertionConsumerServiceUrl;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }
}
