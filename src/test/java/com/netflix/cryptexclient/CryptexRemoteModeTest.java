/*
 * Runs the crypto client in web-service mode against a loopback crypto service over mutual TLS,
 * with one shared setup for all tests. start() registers every key the tests use in the in-memory
 * key manager, points the client's REST clients at the service with client-certificate settings,
 * and starts the library last. The tests then check which operations run in the client and which
 * go to the service, depending on key sensitivity. They also cover reseeding of random generators
 * and ticketed contexts built on the hardware-module keys from HardwareModuleKeysTest. stop()
 * shuts the library down and puts back the configuration it changed.
 */
package com.netflix.cryptexclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.asymmetric.AsymmetricKeySet;
import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionAlg;
import com.netflix.cryptexclient.asymmetric.encryption.engine.IAsymmetricCipherContext;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.keywrap.IKeyWrapContext;
import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;
import com.netflix.cryptexclient.localclient.InMemoryKeyManagerImpl;
import com.netflix.cryptexclient.localclient.LocalCryptexClientManagerImpl;
import com.netflix.cryptexclient.mac.IMacSimpleContext;
import com.netflix.cryptexclient.mac.MacKeySet;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.cryptexclient.random.DefaultRandomGenerator;
import com.netflix.cryptexclient.random.DefaultRandomSeed;
import com.netflix.cryptexclient.random.GlobalRandomReseeder;
import com.netflix.cryptexclient.random.IRandomContext;
import com.netflix.cryptexclient.random.RandomSeedRetrievalHelper;
import com.netflix.cryptexclient.signature.PKSignatureAlg;
import com.netflix.cryptexclient.signature.proxy.ISignatureProxiedContext;
import com.netflix.cryptexclient.signature.simple.IPKSignatureContext;
import com.netflix.cryptexclient.util.SecretKeyGeneratorRSA;
import com.netflix.cryptexclient.wsclient.WSCryptexClientManagerImpl;
import com.netflix.library.NFLibraryManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.configuration.AbstractConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cryptexservice.CryptexService;

/**
 * The crypto client in web-service mode, started through the library start-up, against the
 * loopback stand-in of the crypto service over mutual TLS.
 */
public class CryptexRemoteModeTest {

    /**
     * Temporary directory for the TLS stores and the module key files; JUnit creates it before
     * start() and deletes it after the class.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * Set by start() and stopped in stop(); it stays null if start() fails before creating it, so
     * stop() checks for null.
     */
    static CryptexService service;
    /**
     * The datacenter property as it was before start() overwrote it, kept so stop() can restore
     * it.
     */
    static Object datacenter;

    @BeforeClass
    public static void start() throws Exception {
        // Shuts down any client library still running, for example one another test class started
        // in local mode, so that the initLibrary call at the end of this method starts a manager
        // with the settings made here.
        NFLibraryManager.shutdownLibrary(CryptexClientManager.class);
        // The client certificate carries the app id "cryptextestapp", which
        // workingAppIdComesFromTheClientCertificate expects to read back.
        TlsTestSupport tls = new TlsTestSupport(dir.getRoot(), "cryptextestapp");
        // Port 0 is passed, and the real port is read back with getPort() when the service URL is
        // built below.
        service = new CryptexService(0, tls.serverContext);
        // Writes the module key files and sets the module property that the pre-shared-key tests
        // need; stop() clears that property again.
        HardwareModuleKeysTest.setUpModule(dir.newFolder("hsm"));

        // The key ids given here come back in envelopes and lookups, for example 502 for the PII
        // key and 508 for version 1 of the versioning key.
        InMemoryKeyManagerImpl keys = InMemoryKeyManagerImpl.getInstance();
        keys.addKeyInfoUsingB64KeySpec(KeyType.ENCRYPTION_KEY, KeySet.CRYPTEX_TEST_ENC_KEY_L.getKeyName(), 501, 1, CryptexLocalModeTest.b64(32, 11), KeySensitivity.Low);
        keys.addKeyInfoUsingB64KeySpec(KeyType.ENCRYPTION_KEY, KeySet.SUBSCRIBER_PII_DATA_KEY.getKeyName(), 502, 1, CryptexLocalModeTest.b64(32, 12), KeySensitivity.Medium);
        keys.addKeyInfoUsingB64KeySpec(KeyType.MAC_KEY, MacKeySet.CRYPTEX_TOKEN_MAC_KEY.getKeyName(), 503, 1, CryptexLocalModeTest.b64(32, 13), KeySensitivity.Low);
        keys.addKeyInfoUsingB64KeySpec(KeyType.ENCRYPTION_KEY, "MGK_TEST", 505, 1, CryptexLocalModeTest.b64(32, 14), KeySensitivity.Medium);
        keys.addKeyInfoUsingB64KeySpec(KeyType.ASYMMETRIC_KEY_PAIR, AsymmetricKeySet.CRYPTEX_TEST_KEY_M.getKeyName(), 506, 1,
                SecretKeyGeneratorRSA.generateNewRSAKeyPair(1024).serializeToBase64String(), KeySensitivity.Medium);
        // Two versions of one key name, version 1 under id 508 and version 2 under id 509, so a
        // lookup by version can be told apart from a lookup of the latest.
        keys.addKeyInfoUsingB64KeySpec(KeyType.ENCRYPTION_KEY, KeySet.VERSIONING_TEST_KEY.getKeyName(), 508, 1, CryptexLocalModeTest.b64(32, 16), KeySensitivity.Medium);
        keys.addKeyInfoUsingB64KeySpec(KeyType.ENCRYPTION_KEY, KeySet.VERSIONING_TEST_KEY.getKeyName(), 509, 2, CryptexLocalModeTest.b64(32, 17), KeySensitivity.Medium);
        keys.addKeyInfoUsingB64KeySpec(KeyType.MAC_KEY, MacKeySet.SUBSCRIBER_PWD_MAC_KEY.getKeyName(), 510, 1, CryptexLocalModeTest.b64(32, 18), KeySensitivity.Medium);
        // High sensitivity and registered only by name; proxiedSignatureAndKeyList expects this
        // name in the proxied key listing.
        keys.addKeyInfoUsingB64KeySpec(KeyType.ASYMMETRIC_KEY_PAIR, "PROXY_SIGNING_KEY", 504, 1,
                SecretKeyGeneratorRSA.generateNewRSAKeyPair(1024).serializeToBase64String(), KeySensitivity.High);

        AbstractConfiguration config = NetflixConfiguration.getConfigInstance();
        // Selects web-service mode; randomIsReseededFromTheService casts the delegate to
        // WSCryptexClientManagerImpl, which would fail with a ClassCastException in local mode.
        config.setProperty("netflix.cryptexclient.localMode", "false");
        datacenter = config.getProperty("netflix.datacenter");
        config.setProperty("netflix.datacenter", "cloud");
        // A short reseed period, so that a reseed pass happens within the 5-second wait in
        // randomIsReseededFromTheService.
        config.setProperty("netflix.cryptexclient.reseedPeriod", "200");
        config.setProperty("netflix.cryptexclient.cryptexservice.url", "https://127.0.0.1:" + service.getPort() + "/");
        // Both REST client names get the same mutual-TLS setup: a keystore with the client
        // certificate and a truststore that holds only the server certificate.
        for (String client : new String[] { "cryptexclient", "ingrianproxyclient" }) {
            config.setProperty(client + ".niws.client.IsSecure", "true");
            config.setProperty(client + ".niws.client.IsClientAuthRequired", "true");
            config.setProperty(client + ".niws.client.KeyStore", tls.clientKeyStore.getPath());
            config.setProperty(client + ".niws.client.KeyStorePassword", TlsTestSupport.PASSWORD);
            config.setProperty(client + ".niws.client.TrustStore", tls.clientTrustStore.getPath());
            config.setProperty(client + ".niws.client.TrustStorePassword", TlsTestSupport.PASSWORD);
        }
        // Comes last, so every property above is already set when the library starts.
        NFLibraryManager.initLibrary(CryptexClientManager.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        NFLibraryManager.shutdownLibrary(CryptexClientManager.class);
        // A null saved value means the property was absent before the tests, so it is cleared
        // rather than set to null.
        if (datacenter == null) {
            NetflixConfiguration.getConfigInstance().clearProperty("netflix.datacenter");
        } else {
            NetflixConfiguration.getConfigInstance().setProperty("netflix.datacenter", datacenter);
        }
        NetflixConfiguration.getConfigInstance().clearProperty("netflix.cryptexclient.usingIngrian");
        if (service != null) {
            service.stop();
        }
    }

    @Test
    public void workingAppIdComesFromTheClientCertificate() {
        // The app id is taken from the extension that TlsTestSupport writes into the client
        // certificate.
        assertEquals("cryptextestapp", CryptexClientFactory.getCryptexClientManager().getWorkingAppID());
    }

    @Test
    public void encryptDecryptLocallyAndThroughTheService() throws Exception {
        // a Low key comes to the client, which does the crypto itself
        ICipherContext low = CryptexClientFactory.getCipherContext(CipherSpec.AES_256_CBC_PKCS5, KeySet.CRYPTEX_TEST_ENC_KEY_L);
        assertEquals("low text", low.decrypt(low.encrypt("low text")));
        // a Medium key stays with the service: encrypt and decrypt are calls to it
        ICipherContext medium = CryptexClientFactory.getCipherContext(CipherSpec.AES_256_CBC_PKCS5, KeySet.SUBSCRIBER_PII_DATA_KEY);
        byte[] data = "medium bytes".getBytes("UTF-8");
        byte[] c = medium.encrypt(data);
        // The envelope records id 502, the id registered for SUBSCRIBER_PII_DATA_KEY, which shows
        // the Medium key was used.
        assertEquals("502", medium.getEncryptionEnvelope(c).getProperty(EncryptionEnvelopeProperty.KEY_ID_PROP_NAME));
        // A context made with no spec and no key decrypts c, so it must find the key from the
        // envelope.
        assertArrayEquals(data, CryptexClientFactory.getCipherContext().decrypt(c));
        // Flips the low bit of the byte 20 places before the end of the cipher text.
        c[c.length - 20] ^= 1;
        try {
            medium.decrypt(c);
            fail("tampered cipher text decrypted by the service");
        } catch (InvalidCipherTextException expected) {
        }
    }

    @Test
    public void encryptDecryptByKeyVersion() throws Exception {
        byte[] data = "version one".getBytes("UTF-8");
        // cipher text made elsewhere under version 1 (the latest is 2): the service reads its envelope
        byte[] elsewhere = new LocalCryptexClientManagerImpl().getCipherContextInstance(KeySet.VERSIONING_TEST_KEY,
                CipherSpec.AES_256_CBC_PKCS5, 1).encrypt(data);
        assertEquals("1", CryptexClientFactory.getCipherContext().getEncryptionEnvelope(elsewhere).getProperty(EncryptionEnvelopeProperty.KEY_VERSION_PROP_NAME));
        // the client looks version 1 up at the service by version; the service encrypts and decrypts with it
        ICipherContext v1 = CryptexClientFactory.getCipherContext(CipherSpec.AES_256_CBC_PKCS5, KeySet.VERSIONING_TEST_KEY, 1);
        // The envelope shows 508, the version 1 id, not 509, the id of the latest version.
        assertEquals("508", v1.getEncryptionEnvelope(v1.encrypt(data)).getProperty(EncryptionEnvelopeProperty.KEY_ID_PROP_NAME));
        assertArrayEquals(data, v1.decrypt(elsewhere));
    }

    @Test
    public void macWithAKeyFromTheService() throws Exception {
        // CRYPTEX_TOKEN_MAC_KEY was registered as Low (id 503), so this MAC runs in the client.
        IMacSimpleContext mac = CryptexClientFactory.getMacSimpleContext(MacSpec.HMAC_SHA_256, MacKeySet.CRYPTEX_TOKEN_MAC_KEY);
        byte[] data = "remote mac".getBytes("UTF-8");
        assertTrue(mac.verify(data, mac.digest(data)));
        // a Medium key stays with the service: the MAC is made and checked there
        IMacSimpleContext medium = CryptexClientFactory.getMacSimpleContext(MacSpec.HMAC_SHA_256, MacKeySet.SUBSCRIBER_PWD_MAC_KEY);
        byte[] digest = medium.digest(data);
        assertTrue(medium.verify(data, digest));
        // The same digest checked against other data must fail, so verify does not simply return
        // true.
        assertFalse(medium.verify("other".getBytes("UTF-8"), digest));
    }

    @Test
    public void proxiedSignatureAndKeyList() throws Exception {
        // The proxied context is looked up by key name as a string, not through a key-set
        // constant.
        ISignatureProxiedContext proxied = CryptexClientFactory.getSignatureProxiedContext(PKSignatureAlg.SHA256_RSA, "PROXY_SIGNING_KEY");
        byte[] data = "sign me remotely".getBytes("UTF-8");
        byte[] signature = proxied.signRaw(data);
        assertTrue(proxied.verifyRaw(data, signature));
        assertFalse(proxied.verifyRaw("other".getBytes("UTF-8"), signature));
        assertTrue(proxied.getAvailableKeyListing().contains("PROXY_SIGNING_KEY"));
        try {
            // CRYPTEX_TEST_KEY_M is a known key but is not in the proxied listing, so signRaw must
            // throw InsufficientPrivilegeException.
            CryptexClientFactory.getSignatureProxiedContext(PKSignatureAlg.SHA256_RSA, AsymmetricKeySet.CRYPTEX_TEST_KEY_M.getKeyName()).signRaw(data);
            fail("signed with a key outside the proxied list");
        } catch (InsufficientPrivilegeException expected) {
        }
    }

    @Test
    public void randomIsReseededFromTheService() throws Exception {
        byte[] bytes = new byte[16];
        // the reseeder holds its generators weakly: only a context still in use is reseeded
        IRandomContext random = CryptexClientFactory.getRandomContext();
        random.nextBytes(bytes);
        // Reaches the web-service delegate only to read the pass count of its global reseeder.
        WSCryptexClientManagerImpl ws = (WSCryptexClientManagerImpl) CryptexClientManager.getInstance().getDelegate();
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 50 ms and stops after 5 seconds at most; the assertion below then reports a
        // timeout.
        while (ws.getGlobalRandomReseeder().getReseedPassCount() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(ws.getGlobalRandomReseeder().getReseedPassCount() > 0);
        // Drawing again checks that the context still works after it was reseeded.
        random.nextBytes(bytes);
    }

    @Test
    public void reseedingGoesOnAfterAFailedPass() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        // The anonymous subclass replaces getSeeds, so the seeds come from here and not from the
        // service.
        GlobalRandomReseeder reseeder = new GlobalRandomReseeder(new RandomSeedRetrievalHelper(null) {
            @Override
            public List<DefaultRandomSeed> getSeeds(int count) {
                // the service is away for the first pass only
                if (calls.getAndIncrement() == 0) {
                    throw new IllegalStateException("service unavailable");
                }
                List<DefaultRandomSeed> seeds = new ArrayList<DefaultRandomSeed>();
                for (int i = 0; i < count; i++) {
                    seeds.add(new DefaultRandomSeed(new SecureRandom().generateSeed(32)));
                }
                return seeds;
            }
        });
        DefaultRandomGenerator random = new DefaultRandomGenerator();
        // The first pass throws, so the pass count can only rise above zero if the reseeder keeps
        // running after that exception.
        reseeder.registerForReseeding(random);
        try {
            long deadline = System.currentTimeMillis() + 5000;
            while (reseeder.getReseedPassCount() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertTrue(reseeder.getReseedPassCount() > 0);
        } finally {
            // Runs in finally, so the reseeder is shut down even when the assertion fails.
            reseeder.shutdown();
        }
        // The generator must still produce bytes after its reseeder has been shut down.
        random.nextBytes(new byte[16]);
    }

    @Test
    public void asymmetricKeyHeldByTheService() throws Exception {
        byte[] data = "kept by the service".getBytes("UTF-8");
        // RSA-OAEP with the Medium key pair 506; this checks only that the encrypt and decrypt
        // round trip returns the same bytes.
        IAsymmetricCipherContext rsa = CryptexClientFactory.getCryptexClientManager().getAsymmetricCipherContext(
                AsymmetricEncryptionAlg.RSA_OAEP_1, AsymmetricKeySet.CRYPTEX_TEST_KEY_M);
        assertArrayEquals(data, rsa.decrypt(rsa.encrypt(data)));
        IPKSignatureContext sig = CryptexClientFactory.getPKSignatureContext(PKSignatureAlg.SHA1_RSA, AsymmetricKeySet.CRYPTEX_TEST_KEY_M);
        assertTrue(sig.verify(data, sig.sign(data)));
        // Only a non-empty PGP signature is checked, not its content.
        assertTrue(CryptexClientFactory.getPGPSignatureContext(AsymmetricKeySet.CRYPTEX_TEST_KEY_M).signPGP(data).length > 0);
    }

    @Test
    public void keyWrapThroughTheService() {
        byte[] dek = new byte[32];
        // The fixed seed 3 gives the same 32-byte data key on every run.
        new java.util.Random(3).nextBytes(dek);
        IKeyWrapContext wrap = CryptexClientFactory.getKeyWrapContext(KeyWrapStrategy.RFC3394, KeySet.SUBSCRIBER_PII_DATA_KEY);
        assertArrayEquals(dek, wrap.unwrap(wrap.wrap(dek)));
        // The raw wrap form must round trip through its own unwrap, just like the enveloped form.
        assertArrayEquals(dek, wrap.unwrapRaw(wrap.wrapRaw(dek)));
    }

    /**
     * Builds a pre-shared-key context for user hsmuser from KPE and KPH encrypted under the module
     * master key; only the module password changes between calls.
     */
    static IClientCryptoContext psk(String password) throws Exception {
        return CryptexClientFactory.getPreSharedKeyContext("psk-master", CipherSpec.AES_128_CBC_PKCS5,
                HardwareModuleKeysTest.underMaster(HardwareModuleKeysTest.KPE), MacSpec.HMAC_SHA_256,
                HardwareModuleKeysTest.underMaster(HardwareModuleKeysTest.KPH), 5, "hsmuser", password);
    }

    @Test
    public void ticketedPreSharedKeyContext() throws Exception {
        // Uses the password the module key files were written with, so the module accepts this
        // context.
        IClientCryptoContext psk = psk("hsm-secret");
        byte[] data = "device data".getBytes("UTF-8");
        byte[] encrypted = psk.encrypt(data);
        assertTrue(psk.verify(data, psk.getMac(data)));
        // The ticket is taken after the context has been used to encrypt and MAC.
        byte[] ticket = psk.getCacheableTicket();
        assertTrue(ticket != null && ticket.length > 0);
        // a context made later from the cached ticket needs no module credentials
        IClientCryptoContext cached = psk("wrong");
        // true means the context accepted the ticket, which the next line relies on to decrypt
        // without a valid password.
        assertTrue(cached.setCacheableTicket(ticket));
        assertArrayEquals(data, cached.decrypt(encrypted));
        byte[] key = new byte[16];
        assertArrayEquals(key, psk.unwrap(psk.wrap(key, KeyWrapStrategy.RFC3394), KeyWrapStrategy.RFC3394));

        // Changes one bit in byte 10 of the ticket.
        ticket[10] ^= 1;
        IClientCryptoContext forged = psk("wrong");
        // The return value is not checked; the test passes as long as decrypt then throws
        // CryptexClientException.
        forged.setCacheableTicket(ticket);
        try {
            forged.decrypt(encrypted);
            fail("an altered ticket was taken");
        } catch (CryptexClientException expected) {
        }
    }

    @Test
    public void wrongModulePasswordIsRefusedAfterAGoodRequest() throws Exception {
        byte[] data = "device data".getBytes("UTF-8");
        // A request with the right password runs first, so the refusal on the next line comes from
        // the wrong password and not from the setup.
        psk("hsm-secret").encrypt(data);
        try {
            psk("wrong").encrypt(data);
            fail("the module took a wrong password");
        } catch (CryptexClientException expected) {
        }
    }

    @Test
    public void ticketedModelGroupKeyContext() throws Exception {
        // MGK_TEST was registered as id 505, Medium.
        IClientCryptoContext a = CryptexClientFactory.getModelGroupKeyContext("MGK_TEST", CipherSpec.AES_128_CBC_PKCS5,
                MacSpec.HMAC_SHA_256, "ESN-42", 5);
        byte[] data = "to the device".getBytes("UTF-8");
        byte[] encrypted = a.encrypt(data);
        assertTrue(a.getCacheableTicket().length > 0);
        // Built with the same arguments as a; b then decrypts a's cipher text and verifies a's
        // MAC, so both contexts must arrive at the same keys.
        IClientCryptoContext b = CryptexClientFactory.getModelGroupKeyContext("MGK_TEST", CipherSpec.AES_128_CBC_PKCS5,
                MacSpec.HMAC_SHA_256, "ESN-42", 5);
        assertArrayEquals(data, b.decrypt(encrypted));
        assertTrue(b.verify(data, a.getMac(data)));
    }

    @Test
    public void customerTokenThroughTheService() throws Exception {
        // Registered inside the test as id 507, with the same b64(32, 15) key spec that builds the
        // token on the next line, so the service holds the key that made the token.
        InMemoryKeyManagerImpl.getInstance().addKeyInfoUsingB64KeySpec(KeyType.ENCRYPTION_KEY, KeySet.API_CUSTOMER_TOKEN_KEY.getKeyName(),
                507, 1, CryptexLocalModeTest.b64(32, 15), KeySensitivity.Medium);
        String token = CryptexLocalModeTest.customerToken(CryptexLocalModeTest.b64(32, 15), "customer=7");
        ICipherContext ctx = CryptexClientFactory.getCipherContext(CipherSpec.AES_256_CBC_PKCS5, KeySet.API_CUSTOMER_TOKEN_KEY);
        // The token is a string, so it is decrypted through the context's crypto support rather
        // than through the byte-array decrypt.
        assertEquals("customer=7", ctx.getCryptoSupport().decrypt(token));
    }
}
