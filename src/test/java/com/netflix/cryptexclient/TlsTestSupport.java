/*
 * Generates fresh TLS material for one app id. The constructor makes a server key pair and a
 * client key pair, each with a self-signed certificate; only the client certificate carries the
 * app-id extension. It writes the client keystore and client truststore as JKS files and builds a
 * server SSLContext that trusts only that client certificate. All stores and key entries share one
 * password, which callers also pass to the REST clients.
 */
package com.netflix.cryptexclient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Test TLS material: a self-signed server certificate for 127.0.0.1 and a client certificate that
 * carries the app id extension the crypto client reads; JKS files for the REST clients and an
 * SSLContext for the loopback service that asks for the client certificate.
 */
public class TlsTestSupport {
    /**
     * Password for every store and every key entry made here; the key managers rely on the key
     * password matching the store password.
     */
    public static final String PASSWORD = "changeit";

    /**
     * JKS file holding the client private key and certificate, named after the app id.
     */
    public final File clientKeyStore;
    /**
     * JKS file that trusts only the server certificate.
     */
    public final File clientTrustStore;
    /**
     * Server side of mutual TLS: presents the server certificate and trusts only the client
     * certificate.
     */
    public final SSLContext serverContext;

    public TlsTestSupport(File dir, String appId) throws Exception {
        KeyPair serverPair = newPair();
        // A null app id leaves the app-id extension off the server certificate.
        X509Certificate serverCert = certificate("CN=127.0.0.1", serverPair, null);
        KeyPair clientPair = newPair();
        X509Certificate clientCert = certificate("CN=" + appId, clientPair, appId);

        // The files are named appId.keystore and appId.truststore in dir; the S3 bootstrap test
        // reads these files back.
        clientKeyStore = store(new File(dir, appId + ".keystore"), keyEntry(clientPair, clientCert));
        clientTrustStore = store(new File(dir, appId + ".truststore"), trusting(serverCert));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The server stores stay in memory; kmf.init needs PASSWORD because the key entry was
        // saved with it.
        kmf.init(keyEntry(serverPair, serverCert), PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusting(clientCert));
        serverContext = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the SSLContext use its default source.
        serverContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    }

    private static KeyPair newPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // Both key pairs are 2048-bit RSA.
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    private static X509Certificate certificate(String dn, KeyPair pair, String appId) throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        // The serial comes from System.nanoTime(), so certificates made one after another get
        // different serials.
        g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        g.setIssuerDN(new X500Principal(dn));
        g.setSubjectDN(new X500Principal(dn));
        // Valid from one minute before now until 86400000 ms (24 hours) after now.
        g.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        g.setPublicKey(pair.getPublic());
        g.setSignatureAlgorithm("SHA256withRSA");
        // Both certificates carry an IP-address alternative name for the loopback address, which
        // is what the client checks when the URL host is an IP address.
        g.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        if (appId != null) {
            // A non-critical extension under the adapter's OID that holds the app id as an
            // IA5String.
            g.addExtension(com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter.CRYPTEX_CLIENT_OID, false, new DERIA5String(appId));
        }
        // a JDK certificate: the JDK's trust manager finds trusted certificates and keys by hash code,
        // which BouncyCastle's objects compute otherwise, so the service would refuse the client
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(g.generate(pair.getPrivate()).getEncoded()));
    }

    private static KeyStore keyEntry(KeyPair pair, X509Certificate cert) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        // A single key entry under the alias "key", whose chain is just the self-signed
        // certificate.
        ks.setKeyEntry("key", pair.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { cert });
        return ks;
    }

    private static KeyStore trusting(X509Certificate cert) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setCertificateEntry("trusted", cert);
        return ks;
    }

    private static File store(File file, KeyStore ks) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        try {
            // The stream is closed in finally, even when storing fails.
            ks.store(out, PASSWORD.toCharArray());
        } finally {
            out.close();
        }
        return file;
    }

}
