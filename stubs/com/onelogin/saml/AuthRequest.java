/*
 * Stand-in for the SAML toolkit's AuthRequest: a SAML 2.0 AuthnRequest for the HTTP-Redirect
 * binding (deflated, then base64).
 */
package com.onelogin.saml;

import com.onelogin.AccountSettings;
import com.onelogin.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class AuthRequest {

    /** The format of {@link #getRequest(int)}: deflated and base64 encoded. */
    public static final int BASE64 = 1;

    private final AppSettings appSettings;
    private final AccountSettings accountSettings;
    private final String id = "_" + UUID.randomUUID();

    public AuthRequest(AppSettings appSettings, AccountSettings accountSettings) {
        this.appSettings = appSettings;
        this.accountSettings = accountSettings;
    }

    public String getRequest(int format) throws IOException {
        SimpleDateFormat instant = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        instant.setTimeZone(TimeZone.getTimeZone("UTC"));
        String xml = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                     + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + id + "\" Version=\"2.0\""
                     + " IssueInstant=\"" + instant.format(new Date()) + "\""
                     + " Destination=\"" + escape(accountSettings.getIdp_sso_target_url()) + "\""
                     + " ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
                     + " AssertionConsumerServiceURL=\"" + escape(appSettings.getAssertionConsumerServiceUrl()) + "\">"
                     + "<saml:Issuer>" + escape(appSettings.getIssuer()) + "</saml:Issuer>"
                     + "</samlp:AuthnRequest>";
        if (format != BASE64) {
            return xml;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true));
        deflater.write(xml.getBytes(StandardCharsets.UTF_8));
        deflater.close();
        return Base64.getMimeEncoder().encodeToString(bytes.toByteArray());
    }

    public static String getRidOfCRLF(String value) {
        return value.replaceAll("%0D%0A|%0A|%0D|\r|\n", "");
    }

    private static String escape(String value) {
        return null == value ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
