/*
 * Runs the AWS-key client library against a local AkmsService over mutual TLS. Class setup seeds
 * account keys into the in-memory key manager, points the library's configuration at the service,
 * and only then starts the library. The tests read, refresh and reject keys, fetch session
 * credentials and parse credential XML. All of them share one service, one key store and one
 * started library, so a test that changes a key must restore it.
 */
package com.netflix.akmsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netflix.akmsclient.awskey.common.AWSKey;
import com.netflix.akmsclient.awskey.util.ResponseParserCredential;
import com.netflix.akmsclient.session.BasicExpirableSessionCredentials;
import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.TlsTestSupport;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.keys.AccessKeyPair;
import com.netflix.cryptexclient.localclient.InMemoryKeyManagerImpl;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.library.NFLibraryManager;
import com.netflix.niws.client.IClientResponse;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import akmsservice.AkmsService;

/**
 * AWS keys and session credentials from the loopback stand-in of the AWS-key service, over
 * mutual TLS, with the library started through the library start-up.
 */
public class AkmsClientTest {

    /**
     * Holds the TLS key and trust stores made in start; JUnit deletes the folder after the class.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    static AkmsService service;

    /**
     * Stores an access/secret pair as the given version of the account's access key, with key ID
     * 900 plus the version; a refresh is expected to pick up the higher version.
     */
    static void setAccountKey(String account, int version, String access, String secret) {
        InMemoryKeyManagerImpl.getInstance().updateKeyInfoUsingB64KeySpec(KeyType.ACCESS_KEY, account, 900 + version, version,
                CryptexB64.encode(new AccessKeyPair(access, secret).externalize()), KeySensitivity.Medium);
    }

    @BeforeClass
    public static void start() throws Exception {
        TlsTestSupport tls = new TlsTestSupport(dir.getRoot(), "akmstestapp");
        // Built with port 0; the real port is read back through getPort when the URLs are built.
        service = new AkmsService(0, tls.serverContext);
        setAccountKey("test-account", 1, "AKIAFIRST", "first-secret");
        setAccountKey("AWS_KEY", 1, "AKIADEFAULT", "default-secret");

        // Both the key and the credential base URLs point at the one local service. The 200 ms
        // refresh interval lets the refresh test see a change within its 5-second wait.
        AbstractConfiguration config = NetflixConfiguration.getConfigInstance();
        String base = "https://127.0.0.1:" + service.getPort() + "/";
        config.setProperty("com.netflix.akmsclient.service.base.url", base);
        config.setProperty("com.netflix.akmsclient.credential.service.base.url", base);
        config.setProperty("com.netflix.akmsclient.key.refresh.interval.millis", "200");
        config.setProperty("akmsclient.niws.client.IsSecure", "true");
        config.setProperty("com.netflix.akmsclient.keystore", tls.clientKeyStore.getPath());
        config.setProperty("com.netflix.akmsclient.keystore.password", TlsTestSupport.PASSWORD);
        config.setProperty("com.netflix.akmsclient.truststore", tls.clientTrustStore.getPath());
        config.setProperty("com.netflix.akmsclient.truststore.password", TlsTestSupport.PASSWORD);
        // Comes last, after every property is set, so the library reads this configuration when it
        // starts.
        NFLibraryManager.initLibrary(AkmsClientManager.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Shuts down the library before the service it talks to; the null check covers a start
        // that failed before the service was made.
        NFLibraryManager.shutdownLibrary(AkmsClientManager.class);
        if (service != null) {
            service.stop();
        }
    }

    @Test
    public void accountKeyIsDownloadedAndRefreshed() throws Exception {
        AkmsClient client = AkmsClientFactory.getInstance().getAkmsClient("test-account");
        AWSKey key = client.getAwsKey();
        assertEquals("AKIAFIRST", key.getAccessKey());
        assertEquals("first-secret", key.getSecretKey());

        // The callback hands the new key to the test thread through the atomic reference and
        // releases the latch, so the test waits for the background refresh rather than forcing
        // one.
        final AtomicReference<AWSKey> changed = new AtomicReference<AWSKey>();
        final CountDownLatch latch = new CountDownLatch(1);
        client.registerCallback(new AkmsClient.AkmsKeyCallback() {
            @Override
            public void onChange(AWSKey newKey) {
                changed.set(newKey);
                latch.countDown();
            }
        });
        setAccountKey("test-account", 2, "AKIASECOND", "second-secret");
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals("AKIASECOND", changed.get().getAccessKey());
        // callbacks run before the new key is published
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms, for up to 5 seconds, until getAwsKey returns the new key.
        while (!"AKIASECOND".equals(client.getAwsKey().getAccessKey()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("AKIASECOND", client.getAwsKey().getAccessKey());
    }

    @Test
    public void rejectedKeyIsReportedAndNotUsed() throws Exception {
        AkmsClient client = AkmsClientFactory.getInstance().getAkmsClient("AWS_KEY");
        // Refuses any key whose access key starts with "BAD", so the default key passes and
        // version 2 below does not.
        client.registerValidator(new AkmsClient.AkmsKeyValidator() {
            @Override
            public void validate(AWSKey key) throws AkmsException {
                if (key.getAccessKey().startsWith("BAD")) {
                    throw new AkmsException("refused by the validator");
                }
            }
        });
        // The first refresh still sees only the valid default key and must not throw.
        try {
            ((RemoteAkmsClient) client).refreshKey("AWS_KEY");
        } catch (AkmsException unexpected) {
            fail(unexpected.getMessage());
        }
        setAccountKey("AWS_KEY", 2, "BADKEY", "bad-secret");
        try {
            ((RemoteAkmsClient) client).refreshKey("AWS_KEY");
            fail("a key the validator refused was taken");
        } catch (AkmsException expected) {
        }
        // The refused key is not taken: the client keeps serving the default key. The service's
        // failure endpoint, read with the account's own REST client, must record the validator's
        // message.
        assertEquals("AKIADEFAULT", client.getAwsKey().getAccessKey());
        IClientResponse failures = KeyRetrievalRestClientFactory.getRestClient("AWS_KEY")
                .get(new URI("https://127.0.0.1:" + service.getPort() + "/awskey/failure"));
        assertTrue(IOUtils.toString(failures.getRawEntity(), "UTF-8").contains("refused by the validator"));
        // Removes version 2 so the account's newest key is the default one again for the other
        // tests.
        InMemoryKeyManagerImpl.getInstance().remove(KeyType.ACCESS_KEY, "AWS_KEY", 2);
    }

    @Test
    public void sessionCredentials() throws Exception {
        // The default session client is expected to use the AWS_KEY account's key and to return a
        // non-empty session token.
        BasicExpirableSessionCredentials credentials = AkmsClientFactory.getInstance().getDefaultSessionClient().getAwsSessionCredentialKey();
        assertEquals("AKIADEFAULT", credentials.getAWSAccessKeyId());
        assertTrue(credentials.getSessionToken().length() > 0);
    }

    @Test
    public void credentialTextWithEscapedCharactersIsKeptWhole() throws Exception {
        // The XML values hold entities: "se&amp;cret" must come back as "se&cret" and "to&lt;ken"
        // as "to<ken", not cut short at the entity.
        BasicExpirableSessionCredentials credentials = new ResponseParserCredential().parseCredential(
                "<sessionCredential><awsAccessKey>AKIAX</awsAccessKey><awsSecretKey>se&amp;cret</awsSecretKey>"
                        + "<sessionToken>to&lt;ken</sessionToken><expirationEpoch>1</expirationEpoch></sessionCredential>");
        assertEquals("se&cret", credentials.getAWSSecretKey());
        assertEquals("to<ken", credentials.getSessionToken());
    }
}
