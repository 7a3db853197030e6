package com.netflix.cryptexclient.util;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Reads an IA5String certificate extension (e.g. the app id at 1.3.6.1.4.1.10949.1.1).
 */
public class X509CertExtensionUtil {

    /**
     * @return the IA5String at the given OID in the chain's first (end-entity) certificate, or null.
     */
    public static String getIA5StringForExtension(Certificate[] chain, String oid) throws IOException {
        if (chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
            return null;
        }
        byte[] ext = ((X509Certificate) chain[0]).getExtensionValue(oid);
        if (ext == null) {
            return null;
        }
        return DERIA5String.getInstance(X509ExtensionUtil.fromExtensionValue(ext)).getString();
    }
}
