/*
 * Builds a readable text summary of a bootstrap payload once, in the constructor, and returns it
 * from toString. It lists the payload's plain fields and the lengths of its passwords rather than
 * their values. For the truststore and each client credential it adds a per-alias listing of each
 * certificate's subject, issuer and validity. Keystore loading errors propagate out of the
 * constructor, while a certificate that can't be decoded only yields an error marker.
 */
package com.netflix.cryptexclient.bootstrap.data;

import com.google.common.io.Closeables;
import com.netflix.cryptexclient.util.X509CertExtensionUtil;
import com.netflix.crypto.common.x509.X509Cert;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.IPayload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

/**
 * This is responsible for extracting a basic summary of the truststores and credentials held within a given
 * bootstrapTokenPayload. The toString method returns a short summary of the truststore/credentials within the token.
 * 
 */
public class BootstrapTokenPayloadSummary implements IPayload {

    private static final ILog logger = LogManager.getLogger(BootstrapTokenPayloadSummary.class);
    private String summary;

    /**
     * Requires a non-null datacenter, truststore password and credential set, or it throws
     * NullPointerException; a payload from the builder's build has all three.
     */
    public BootstrapTokenPayloadSummary(BootstrapTokenPayload payload) throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
            IOException {
        StringBuilder builder = new StringBuilder();
        builder.append("{\n").append("Datacenter=[").append(payload.getDatacenter().toString()).append("],\n")
                .append("Timestamp=[").append(payload.getTimestamp()).append("],\n").append("TruststoreSummary=[\n")
                .append(extractKeystoreSummary(payload.getTruststore(), payload.getTruststorePw())).append("],\n")
                .append("TruststorePWLength=[").append(payload.getTruststorePw().length())
                .append("],\n").append("IntendedApplication=[")
                .append(payload.getAllowedApplication()).append("],\n").append("IntendedSecurityGroup=[")
                .append(payload.getAllowedSecurityGroup()).append("],\n").append("OriginatingUser=[")
                .append(payload.getOriginatingUser()).append("],\n").append("OriginatingMachine=[")
                .append(payload.getOriginatingMachine()).append("],\n");

        // Each credential adds its password length and a summary of its own keystore, loaded with
        // that password. Credential order follows the set's iteration.
        for (BootstrapClientCredential cred : payload.getClientCredentials()) {
            byte[] keystore = cred.getKeystore();
            int keystorePWLength = cred.getKeystorePw().length();
            builder.append("KeystorePWLength=[").append(keystorePWLength).append("]\n")
                    .append("KeystoreSummary=[\n")
                    .append(extractKeystoreSummary(keystore, cred.getKeystorePw())).append("]\n");
        }
        builder.append("}\n");
        summary = builder.toString();
    }

    public String toString() {
        return summary;
    }

    private static String extractKeystoreSummary(byte[] truststore, String truststorePw) throws KeyStoreException,
            IOException, NoSuchAlgorithmException, CertificateException {
        StringBuilder builder = new StringBuilder();
        // Uses the platform default keystore type, so both truststore and credential bytes must be
        // in that format or load throws.
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ByteArrayInputStream bis = null;
        try {
            /** Load the keystore and summarize each alias. **/
            bis = new ByteArrayInputStream(truststore);
            // A wrong password or corrupt bytes make load throw, which aborts the whole summary.
            ks.load(bis, truststorePw.toCharArray());
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String nextAlias = aliases.nextElement();
                Certificate[] chain = ks.getCertificateChain(nextAlias);
                Certificate singleCert = ks.getCertificate(nextAlias);
                // Key entries have a chain and get an appID prefix read from the certificate
                // extension with this identifier, shown as null when absent. Entries with only a
                // certificate are summarized as a one-element chain, and an alias with neither is
                // skipped.
                if (chain != null) {
                    String appID = X509CertExtensionUtil.getIA5StringForExtension(chain,
                            "1.3.6.1.4.1.10949.1.1");
                    appID = appID != null ? appID : "null";
                    builder.append("{appID=[").append(appID).append("]")
                            .append(new AliasSummary(nextAlias, chain).toString());
                } else if (singleCert != null) {
                    builder.append(new AliasSummary(nextAlias, new Certificate[] { singleCert }));
                }
            }
        } finally {
            // Closes quietly, swallowing any IOException from close so it can't hide an earlier
            // exception.
            Closeables.close(bis, true);
        }
        return builder.toString();
    }

    public static class AliasSummary {

        public String summary;

        /**
         * Concatenates one summary per certificate in chain order, between the alias name and a
         * closing brace and newline.
         */
        public AliasSummary(String aliasName, Certificate[] certs) {
            StringBuilder summaryBuilder = new StringBuilder();
            summaryBuilder.append("{alias=[").append(aliasName).append("],");
            for (Certificate nextCert : certs) {
                summaryBuilder.append(new CertificateSummary(nextCert).toString());
            }
            summaryBuilder.append("}\n");
            this.summary = summaryBuilder.toString();
        }

        public String toString() {
            return summary;
        }
    }

    public static class CertificateSummary {

        public String summary;

        public CertificateSummary(Certificate cert) {
            StringBuilder summaryBuilder = new StringBuilder();
            try {
                // Re-decodes the encoded form to read names and validity dates. Any failure writes
                // an error marker and logs a warning, so one bad certificate doesn't stop the
                // rest.
                X509Cert nfCert = X509Cert.decode(cert.getEncoded());
                summaryBuilder.append("{").append("Subject=[").append(nfCert.getSubjectName().toString()).append("],")
                        .append("Issuer=[").append(nfCert.getIssuerName().toString()).append("],")
                        .append("Validity=[").append(nfCert.getNotBefore()).append(",").append(nfCert.getNotAfter())
                        .append("]}");
            } catch (Exception e) {
                summaryBuilder.append("ERROR handling certificate");
                logger.warn(e);
            }
            this.summary = summaryBuilder.toString();
        }

        public String toString() {
            return summary;
        }
    }
}
