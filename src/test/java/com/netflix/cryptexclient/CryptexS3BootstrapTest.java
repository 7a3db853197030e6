/*
 * Checks that the web-service REST client can take its TLS keystore, truststore and their
 * passwords from S3 objects. start() turns on in-memory AWS clients, uploads the client stores and
 * the password files under a bucket prefix, and sets up a REST client whose only TLS setting is
 * IsSecure. credentialsComeFromS3 runs the S3 configurator on an adapter around that client and
 * makes a real call to the loopback service. The second test checks that the bucket handler finds
 * a matching object even when more objects share the prefix than one listing page holds.
 */
package com.netflix.cryptexclient;

import static org.junit.Assert.assertEquals;

import com.amazonaws.services.s3.InMemoryAmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;

import com.netflix.aws.AWSManager;
import com.netflix.aws.S3.INFS3;
import com.netflix.aws.S3.S3Manager;
import com.netflix.aws.S3.S3Object;
import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.keys.KeyRetrievalUtil;
import com.netflix.cryptexclient.localclient.InMemoryKeyManagerImpl;
import com.netflix.cryptexclient.remote.configurator.AmazonS3PostConfigurator;
import com.netflix.cryptexclient.remote.configurator.s3.AmazonS3BucketHandler;
import com.netflix.cryptexclient.remote.configurator.s3.BucketHandlerFactory;
import com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter;
import com.netflix.cryptexclient.wsclient.SimpleRestClientAdapter;
import com.netflix.library.NFLibraryManager;
import com.netflix.niws.client.RestClientFactory;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.configuration.AbstractConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cryptexservice.CryptexService;

/**
 * The web-service client's TLS credentials bootstrapped from S3 (an in-memory S3):
 * keystore, truststore and their passwords are objects under a bucket prefix, and the S3
 * configurator puts them on a REST client that has none of its own.
 */
public class CryptexS3BootstrapTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    static CryptexService service;

    /**
     * Uploads bytes under key in the fixed bucket "creds-bucket"; the content length is set from
     * the array, so the whole array is stored.
     */
    static void put(INFS3 s3, String key, byte[] data) throws Exception {
        S3Object object = new S3Object(key);
        object.setDataInputStream(new ByteArrayInputStream(data));
        object.setContentLength(data.length);
        s3.putObject("creds-bucket", object);
    }

    @BeforeClass
    public static void start() throws Exception {
        // The library starts in local mode: the web-service path is only used by the adapter that
        // the test builds itself.
        NetflixConfiguration.getConfigInstance().setProperty("netflix.cryptexclient.localMode", "true");
        NFLibraryManager.initLibrary(CryptexClientManager.class);
        // The client certificate carries the app id "s3bootapp", and the object names below are
        // built from that id.
        TlsTestSupport tls = new TlsTestSupport(dir.getRoot(), "s3bootapp");
        service = new CryptexService(0, tls.serverContext);
        // Id 601 is what credentialsComeFromS3 expects back from the service.
        InMemoryKeyManagerImpl.getInstance().addKeyInfoUsingB64KeySpec(KeyType.ENCRYPTION_KEY, KeySet.SUBSCRIBER_PII_DATA_KEY.getKeyName(),
                601, 1, CryptexLocalModeTest.b64(32, 21), KeySensitivity.Medium);

        AbstractConfiguration config = NetflixConfiguration.getConfigInstance();
        // Set before S3Manager is asked for its client, so the uploads below go to the in-memory
        // S3.
        config.setProperty(AWSManager.IN_MEMORY_CLIENTS_PROP, "true");
        INFS3 s3 = S3Manager.getInstance().getNFS3();
        // The keystore and its .pw object are named after the app id, while the truststore and its
        // .pw object are named "cryptexclient"; all four sit under the "ssl/test/" prefix that the
        // configurator is given.
        put(s3, "ssl/test/s3bootapp.keystore", Files.readAllBytes(tls.clientKeyStore.toPath()));
        put(s3, "ssl/test/s3bootapp.keystore.pw", TlsTestSupport.PASSWORD.getBytes("UTF-8"));
        put(s3, "ssl/test/cryptexclient.truststore", Files.readAllBytes(tls.clientTrustStore.toPath()));
        put(s3, "ssl/test/cryptexclient.truststore.pw", TlsTestSupport.PASSWORD.getBytes("UTF-8"));
        config.setProperty("netflix.cryptexclient.cryptexservice.url", "https://127.0.0.1:" + service.getPort() + "/");
        // Only IsSecure is set for "s3bootclient"; no keystore or truststore properties are set,
        // so the certificates can only come from S3.
        config.setProperty("s3bootclient.niws.client.IsSecure", "true");
    }

    @AfterClass
    public static void stop() throws Exception {
        NFLibraryManager.shutdownLibrary(CryptexClientManager.class);
        NetflixConfiguration.getConfigInstance().clearProperty(AWSManager.IN_MEMORY_CLIENTS_PROP);
        if (service != null) {
            service.stop();
        }
    }

    @Test
    public void credentialsComeFromS3() throws Exception {
        CryptexRestClientAdapter adapter = new CryptexRestClientAdapter(new SimpleRestClientAdapter(
                RestClientFactory.registerRestClientUsingProperties("s3bootclient")));
        // The configurator is given the in-memory S3 bucket handler, the app id, the bucket and
        // the prefix the objects were stored under.
        new AmazonS3PostConfigurator(BucketHandlerFactory.getInstance().getBucket(BucketHandlerFactory.CredentialS3TypeEnum.NFS3),
                "s3bootapp", "creds-bucket", "ssl/test/").postConfigureCryptexRestClientAdapter(adapter);
        // The app id is read from the client certificate that was loaded from S3.
        assertEquals("s3bootapp", adapter.getWorkingAppID());
        // the bootstrapped client certificate and trust let a call through to the service
        assertEquals(Integer.valueOf(601),
                KeyRetrievalUtil.getInstance(adapter).getEncryptionWSLocalKeyByKeySet(KeySet.SUBSCRIBER_PII_DATA_KEY, null).getKeyId());
    }

    @Test
    public void objectsPastTheFirstListingPageAreFound() throws Exception {
        InMemoryAmazonS3 s3 = new InMemoryAmazonS3();
        // more objects under the prefix than one listing page holds; the app's keystore sorts last
        for (int i = 0; i < 1001; i++) {
            s3.putObject("many-bucket", "ssl/test/other" + i + ".keystore", new ByteArrayInputStream(new byte[1]), new ObjectMetadata());
        }
        s3.putObject("many-bucket", "ssl/test/s3bootapp.keystore", new ByteArrayInputStream(new byte[1]), new ObjectMetadata());
        // Only the name that matches both the app id and the ".keystore" suffix is returned, even
        // though it lies beyond the first page.
        assertEquals(Collections.singletonList("ssl/test/s3bootapp.keystore"),
                new AmazonS3BucketHandler(s3).getObjectNames("many-bucket", "ssl/test/", "s3bootapp", ".keystore"));
    }
}
