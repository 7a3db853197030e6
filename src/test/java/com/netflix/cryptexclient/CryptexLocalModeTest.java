/*
 * Starts the crypto client in local mode once for the class, then checks symmetric encryption with
 * key versions, MACs, RSA encryption and signatures, key wrapping, random bytes, legacy tokens,
 * per-device contexts, command wrappers and the platform component. startLibrary sets the
 * configuration before initLibrary and only then adds keys to the in-memory key manager, and every
 * test relies on those keys: two versions of the test encryption key, one MAC key and one RSA
 * pair. The key ids given there (101, 102, 201, 301) and the 401 of the property-loaded key are
 * the values the tests assert.
 */
package com.netflix.cryptexclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.netflix.cryptexclient.mac.IMacContext;
import com.netflix.cryptexclient.mac.IMacSimpleContext;
import com.netflix.cryptexclient.mac.MacKeySet;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.cryptexclient.mac.envelope.MacEnvelope;
import com.netflix.cryptexclient.mac.envelope.MacEnvelopeProtocol;
import com.netflix.cryptexclient.signature.InvalidPKSignatureException;
import com.netflix.cryptexclient.signature.PKSignatureAlg;
import com.netflix.cryptexclient.signature.pgp.IPGPSignatureContext;
import com.netflix.cryptexclient.signature.simple.IPKSignatureContext;
import com.netflix.cryptexclient.dependency.CipherContextCommandFamily;
import com.netflix.cryptexclient.dependency.CryptexDependencyRandomCommand;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.util.KeyCrypto;
import com.netflix.cryptexclient.util.SecretKeyGeneratorRSA;
import com.netflix.library.NFLibraryManager;
import com.netflix.platform.components.IComponent;
import com.netflix.platform.core.PlatformManager;

import java.io.ByteArrayInputStream;
import java.nio.channels.Channels;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The crypto client in local mode, started through the library start-up, with keys added to the
 * in-memory key manager.
 */
public class CryptexLocalModeTest {

    /**
     * Both keys are 32 bytes made from fixed seeds, so they are the same on every run, and
     * customerToken can build a token with the same bytes the key manager holds.
     */
    static final String AES_V1 = b64(32, 1);
    static final String AES_V2 = b64(32, 2);

    @BeforeClass
    public static void startLibrary() throws Exception {
        // Local mode and the application key property must be set before initLibrary so that the
        // start-up sees them.
        NetflixConfiguration.getConfigInstance().setProperty("netflix.cryptexclient.localMode", "true");
        // an application key in the properties, stored encrypted as the provisioning tool writes it
        NetflixConfiguration.getConfigInstance().setProperty("netflix.cryptexclient.encryption.key", b64(32, 9));
        // This entry names the CRYPTEX_TOKEN_KEY set and carries 401, the key id that
        // keysFromPropertiesAreLoadedAtStart expects in the envelope.
        NetflixConfiguration.getConfigInstance().setProperty("netflix.cryptexclient.application.key.1",
                KeyCrypto.performEncryption("CRYPTEX_TOKEN_KEY,401,1," + AES_V1 + ",2,1"));
        // The library is shut down first and then started again, so the start-up runs with the
        // properties set above.
        NFLibraryManager.shutdownLibrary(CryptexClientManager.class);
        NFLibraryManager.initLibrary(CryptexClientManager.class);
        addKeys();
    }

    static void addKeys() {
        InMemoryKeyManagerImpl keys = InMemoryKeyManagerImpl.getInstance();
        // Versions 1 and 2 of the same key set get ids 101 and 102; the version with the higher
        // number is the one a context without a version uses, as the test of envelope version "2"
        // shows.
        keys.addKeyInfoUsingB64KeySpec(KeyType.ENCRYPTION_KEY, KeySet.CRYPTEX_TEST_ENC_KEY_L.getKeyName(), 101, 1, AES_V1, KeySensitivity.Low);
        keys.addKeyInfoUsingB64KeySpec(KeyType.ENCRYPTION_KEY, KeySet.CRYPTEX_TEST_ENC_KEY_L.getKeyName(), 102, 2, AES_V2, KeySensitivity.Low);
        keys.addKeyInfoUsingB64KeySpec(KeyType.MAC_KEY, MacKeySet.CRYPTEX_TOKEN_MAC_KEY.getKeyName(), 201, 1, b64(32, 3), KeySensitivity.Low);
        // A fresh 1024-bit RSA pair is made on each run and stored in its base 64 serialized form.
        keys.addKeyInfoUsingB64KeySpec(KeyType.ASYMMETRIC_KEY_PAIR, AsymmetricKeySet.CRYPTEX_TEST_KEY_L.getKeyName(), 301, 1,
                SecretKeyGeneratorRSA.generateNewRSAKeyPair(1024).serializeToBase64String(), KeySensitivity.Low);
    }

    /**
     * java.util.Random with a fixed seed gives the same bytes for the same seed, so b64(32, 1) is
     * always the same 32-byte key encoded in base 64.
     */
    static String b64(int len, int seed) {
        byte[] b = new byte[len];
        new java.util.Random(seed).nextBytes(b);
        return CryptexB64.encode(b);
    }

    static ICryptexClientManager manager() {
        return CryptexClientFactory.getCryptexClientManager();
    }

    @AfterClass
    public static void stopLibrary() throws Exception {
        NFLibraryManager.shutdownLibrary(CryptexClientManager.class);
    }

    @Test
    public void encryptDecryptWithKeySetAndVersions() throws Exception {
        ICipherContext latest = CryptexClientFactory.getCipherContext(CipherSpec.AES_256_CBC_PKCS5, KeySet.CRYPTEX_TEST_ENC_KEY_L);
        String cipherText = latest.encrypt("h\u00e9llo wörld", "UTF-8");
        assertEquals("h\u00e9llo wörld", latest.decrypt(cipherText, "UTF-8"));
        // The context made without a version encrypts with version 2, and the envelope records
        // that version.
        assertEquals("2", latest.getEncryptionEnvelope(cipherText).getProperty(EncryptionEnvelopeProperty.KEY_VERSION_PROP_NAME));

        ICipherContext v1 = CryptexClientFactory.getCipherContext(CipherSpec.AES_256_CBC_PKCS5, KeySet.CRYPTEX_TEST_ENC_KEY_L, 1);
        byte[] data = "bytes".getBytes("UTF-8");
        byte[] c1 = v1.encrypt(data);
        assertEquals("101", v1.getEncryptionEnvelope(c1).getProperty(EncryptionEnvelopeProperty.KEY_ID_PROP_NAME));
        // keyless decrypt: the envelope's key id picks the key
        assertArrayEquals(data, CryptexClientFactory.getCipherContext().decrypt(c1));

        // With the url-safe flag the output must contain neither "+" nor "/".
        String urlSafe = v1.encrypt("a longer text for url-safe output ????>>>", true);
        assertFalse(urlSafe.contains("+") || urlSafe.contains("/"));
        // The latest (version 2) context decrypts text made with version 1, so decryption follows
        // the key named in the envelope, not the context's own version.
        assertEquals("a longer text for url-safe output ????>>>", latest.decrypt(urlSafe));
    }

    @Test
    public void tamperedCipherTextIsRejected() throws Exception {
        ICipherContext ctx = CryptexClientFactory.getCipherContext(CipherSpec.AES_256_CBC_PKCS5, KeySet.CRYPTEX_TEST_ENC_KEY_L);
        byte[] c = ctx.encrypt("secret data that spans blocks".getBytes("UTF-8"));
        // One bit is flipped 20 bytes from the end of the enveloped output; decrypt must throw
        // InvalidCipherTextException instead of returning altered plain text.
        c[c.length - 20] ^= 1;
        try {
            ctx.decrypt(c);
            fail("tampered cipher text decrypted");
        } catch (InvalidCipherTextException expected) {
        }
    }

    @Test
    public void unknownKeyVersionIsRefused() {
        try {
            // Only versions 1 and 2 exist, so asking for version 7 makes encrypt throw
            // UnsupportedKeySetVersionException.
            CryptexClientFactory.getCipherContext(CipherSpec.AES_256_CBC_PKCS5, KeySet.CRYPTEX_TEST_ENC_KEY_L, 7).encrypt(new byte[1]);
            fail("encrypted with a key version that doesn't exist");
        } catch (UnsupportedKeySetVersionException expected) {
        }
    }

    @Test
    public void macCreateAndVerify() throws Exception {
        byte[] data = "message to authenticate".getBytes("UTF-8");
        // Each MAC spec gets the same checks: a one-shot digest, the envelope fields, a streamed
        // digest, and a tampered MAC.
        for (MacSpec spec : new MacSpec[] { MacSpec.HMAC_SHA_256, MacSpec.OMAC1_AES_256, MacSpec.CBC_MAC_AES_256_PKCS5 }) {
            IMacSimpleContext simple = CryptexClientFactory.getMacSimpleContext(spec, MacKeySet.CRYPTEX_TOKEN_MAC_KEY);
            byte[] mac = simple.digest(data);
            assertTrue(spec.name(), simple.verify(data, mac));
            MacEnvelope envelope = MacEnvelopeProtocol.decode(mac);
            // The MAC is an envelope that records key id 201 and the spec's own id.
            assertEquals(201, envelope.getKeyIdAsInt());
            assertEquals(spec.getMacSpecId(), envelope.getMacSpecIdAsInt());
            IMacContext streaming = CryptexClientFactory.getMacContext(spec, MacKeySet.CRYPTEX_TOKEN_MAC_KEY);
            // update returns the context, so the data can be fed in two pieces, bytes 0 to 9 and
            // then the rest; the result must verify against the one-shot MAC.
            streaming.update(data, 0, 10).update(data, 10, data.length - 10);
            assertTrue(spec.name(), streaming.verifyFinal(mac));
            // Flipping a bit of the first byte must make verification fail for every spec.
            mac[0] ^= 1;
            assertFalse(spec.name(), simple.verify(data, mac));
        }
    }

    @Test
    public void asymmetricEncryptAndSignatures() throws Exception {
        byte[] data = "asymmetric".getBytes("UTF-8");
        IAsymmetricCipherContext rsa = manager().getAsymmetricCipherContext(AsymmetricEncryptionAlg.RSA_OAEP_1, AsymmetricKeySet.CRYPTEX_TEST_KEY_L);
        assertArrayEquals(data, rsa.decrypt(rsa.encrypt(data)));

        IPKSignatureContext sig = manager().getPKSignatureContext(PKSignatureAlg.SHA256_RSA, AsymmetricKeySet.CRYPTEX_TEST_KEY_L);
        byte[] enveloped = sig.sign(data);
        assertTrue(sig.verify(data, enveloped));
        // signRaw and verifyRaw work on a bare signature without the envelope that sign adds.
        assertTrue(sig.verifyRaw(data, sig.signRaw(data)));
        assertFalse(sig.verify("other".getBytes("UTF-8"), enveloped));

        IPGPSignatureContext pgp = CryptexClientFactory.getPGPSignatureContext(AsymmetricKeySet.CRYPTEX_TEST_KEY_L);
        assertTrue(pgp.signPGP(data).length > 0);
        assertNotNull(pgp.getPGPEncodedPublicKey());
    }

    @Test
    public void signatureEnvelopeFromAnotherEnvironmentIsRefused() throws Exception {
        byte[] data = "signed here".getBytes("UTF-8");
        IPKSignatureContext sig = manager().getPKSignatureContext(PKSignatureAlg.SHA256_RSA, AsymmetricKeySet.CRYPTEX_TEST_KEY_L);
        byte[] envelope = sig.sign(data);
        // the same envelope marked as made in another environment, with a CRC that matches again
        envelope[1] = (byte) (envelope[1] == 2 ? 1 : 2);
        // The CRC32 over all but the last four bytes is computed again and written big-endian into
        // those four bytes: for i = 0 the lowest byte goes into the last position. With the
        // checksum matching, only the environment check can reject the envelope.
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(envelope, 0, envelope.length - 4);
        long v = crc.getValue();
        for (int i = 0; i < 4; i++) {
            envelope[envelope.length - 1 - i] = (byte) (v >> (8 * i));
        }
        try {
            sig.verify(data, envelope);
            fail("a signature envelope of another environment was taken");
        } catch (InvalidPKSignatureException expected) {
        }
    }

    @Test
    public void macKeyFoundLaterWithHighSensitivityIsRefused() throws Exception {
        // The context exists before any SIGNUP_MAC_KEY is added, so the refusal below must come
        // from the check done when digest runs, after the High-sensitivity key is found.
        IMacSimpleContext simple = CryptexClientFactory.getMacSimpleContext(MacSpec.HMAC_SHA_256, MacKeySet.SIGNUP_MAC_KEY);
        // the key arrives after the context was made
        InMemoryKeyManagerImpl.getInstance().addKeyInfoUsingB64KeySpec(KeyType.MAC_KEY, MacKeySet.SIGNUP_MAC_KEY.getKeyName(), 202, 1, b64(32, 4), KeySensitivity.High);
        try {
            simple.digest("message".getBytes("UTF-8"));
            fail("MAC made with a High-sensitivity key");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void macOfAStreamThatReportsNothingAvailable() throws Exception {
        byte[] data = "message read from a channel".getBytes("UTF-8");
        IMacSimpleContext simple = CryptexClientFactory.getMacSimpleContext(MacSpec.HMAC_SHA_256, MacKeySet.CRYPTEX_TOKEN_MAC_KEY);
        // a channel's stream holds data but reports 0 bytes available
        assertTrue(simple.verify(Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(data))), simple.digest(data)));
    }

    @Test
    public void keyWrapRawAndEnveloped() {
        byte[] dek = new byte[32];
        new SecureRandom().nextBytes(dek);
        IKeyWrapContext wrap = CryptexClientFactory.getKeyWrapContext(KeyWrapStrategy.RFC5649, KeySet.CRYPTEX_TEST_ENC_KEY_L);
        // wrap and unwrap use the enveloped form; wrapRaw and unwrapRaw below use the bare form,
        // which must also round-trip.
        assertArrayEquals(dek, wrap.unwrap(wrap.wrap(dek)));
        byte[] raw = wrap.wrapRaw(dek);
        assertArrayEquals(dek, wrap.unwrapRaw(raw));
        // The tampered raw form may fail with any runtime exception; the test only requires that
        // unwrap does not return a key.
        raw[3] ^= 1;
        try {
            wrap.unwrapRaw(raw);
            fail("tampered wrapped key unwrapped");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void keyWrapIntegrityValueIsChecked() {
        byte[] padded = new byte[16];
        // The valid case and the two failing ones use the same 16-byte padded buffer, and each
        // failing case changes one part of the eight bytes, so each one tests a single check.
        assertTrue(KeyWrapStrategy.RFC5649.isPaddedCorrectly(new byte[] { (byte) 0xA6, 0x59, 0x59, (byte) 0xA6, 0, 0, 0, 16 }, padded));
        // a declared length that leaves a whole block of padding
        assertFalse(KeyWrapStrategy.RFC5649.isPaddedCorrectly(new byte[] { (byte) 0xA6, 0x59, 0x59, (byte) 0xA6, 0, 0, 0, 4 }, padded));
        // no fixed marker
        assertFalse(KeyWrapStrategy.RFC5649.isPaddedCorrectly(new byte[] { 0, 0, 0, 0, 0, 0, 0, 16 }, padded));
    }

    @Test
    public void randomBytes() {
        byte[] a = new byte[32], b = new byte[32];
        CryptexClientFactory.getRandomContext().nextBytes(a);
        CryptexClientFactory.getRandomContext().nextBytes(b);
        // Two separate 32-byte draws are expected to differ; equal results would show a fixed or
        // repeated source.
        assertFalse(java.util.Arrays.equals(a, b));
    }

    @Test
    public void keysFromPropertiesAreLoadedAtStart() throws Exception {
        ICipherContext ctx = CryptexClientFactory.getCipherContext(CipherSpec.AES_256_CBC_PKCS5, KeySet.CRYPTEX_TOKEN_KEY);
        // The key from the application property is loaded at start-up, so encrypting with
        // CRYPTEX_TOKEN_KEY records key id 401 in the envelope.
        assertEquals("401", ctx.getEncryptionEnvelope(ctx.encrypt("x")).getProperty(EncryptionEnvelopeProperty.KEY_ID_PROP_NAME));
    }

    /** A legacy customer token: "T0" and the token alphabet's base 64 of IV and AES/CBC cipher text. */
    static String customerToken(String b64Key, String text) throws Exception {
        // The IV is random and placed before the cipher text, so the reader takes the first 16
        // bytes as the IV.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CryptexB64.decodeToByteArray(b64Key), "AES"), new IvParameterSpec(iv));
        // The text is encoded as ISO-8859-1 before encryption.
        byte[] enc = c.doFinal(text.getBytes("ISO-8859-1"));
        byte[] ivPlusData = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, ivPlusData, 0, iv.length);
        System.arraycopy(enc, 0, ivPlusData, iv.length, enc.length);
        return "T0" + CryptexB64.encode(ivPlusData).replace('+', '.').replace('/', '_').replace('=', '-');
    }

    @Test
    public void legacyCustomerTokenDecrypt() throws Exception {
        String token = customerToken(AES_V2, "customer=42");
        ICipherContext ctx = CryptexClientFactory.getCipherContext(CipherSpec.AES_256_CBC_PKCS5, KeySet.CRYPTEX_TEST_ENC_KEY_L);
        // The token was made with the bytes of AES_V2, the key of version 2 in this key set, and
        // getCryptoSupport decrypts it back to the original text.
        assertEquals("customer=42", ctx.getCryptoSupport().decrypt(token));
    }

    @Test
    public void modelGroupKeyContext() throws Exception {
        byte[] data = "client data".getBytes("UTF-8");
        IClientCryptoContext a = CryptexClientFactory.getModelGroupKeyContext(KeySet.CRYPTEX_TEST_ENC_KEY_L.getKeyName(),
                CipherSpec.AES_128_CBC_PKCS5, MacSpec.HMAC_SHA_256, "ESN-1", 5, "hwuser", "hwpassword");
        IClientCryptoContext b = CryptexClientFactory.getModelGroupKeyContext(KeySet.CRYPTEX_TEST_ENC_KEY_L.getKeyName(),
                CipherSpec.AES_128_CBC_PKCS5, MacSpec.HMAC_SHA_256, "ESN-1", 5, "hwuser", "hwpassword");
        // Two contexts built with the same arguments work together: one encrypts, MACs and wraps,
        // and the other decrypts, verifies and unwraps.
        assertArrayEquals(data, b.decrypt(a.encrypt(data)));
        assertTrue(b.verify(data, a.getMac(data)));
        byte[] key = new byte[16];
        assertArrayEquals(key, b.unwrap(a.wrap(key, KeyWrapStrategy.RFC3394), KeyWrapStrategy.RFC3394));
        IClientCryptoContext other = CryptexClientFactory.getModelGroupKeyContext(KeySet.CRYPTEX_TEST_ENC_KEY_L.getKeyName(),
                CipherSpec.AES_128_CBC_PKCS5, MacSpec.HMAC_SHA_256, "ESN-2", 5, "hwuser", "hwpassword");
        // A context that differs only in "ESN-2" must reject the first context's MAC.
        assertFalse(other.verify(data, a.getMac(data)));
    }

    @Test
    public void dependencyCommands() throws Exception {
        CipherContextCommandFamily family = new CipherContextCommandFamily(
                CryptexClientFactory.getCipherContext(CipherSpec.AES_256_CBC_PKCS5, KeySet.CRYPTEX_TEST_ENC_KEY_L));
        byte[] data = "through the command".getBytes("UTF-8");
        // The encrypter's output goes straight into the decrypter, so both commands must use the
        // same enveloped format.
        assertArrayEquals(data, family.newDecrypter(family.newEncrypter(data).execute()).execute());
        byte[] fill = new byte[16];
        new CryptexDependencyRandomCommand(fill).execute();
        // The random command fills the given array itself; after it runs, the array must no longer
        // equal a new all-zero array.
        assertFalse(java.util.Arrays.equals(new byte[16], fill));
    }

    @Test
    public void envelopedCommandAfterRawCommand() throws Exception {
        CipherContextCommandFamily family = new CipherContextCommandFamily(
                CryptexClientFactory.getCipherContext(CipherSpec.AES_256_CBC_PKCS5, KeySet.CRYPTEX_TEST_ENC_KEY_L));
        byte[] data = "after a raw command".getBytes("UTF-8");
        // The raw commands take the same 16-byte second argument for encrypting and for
        // decrypting.
        byte[] raw = family.newRawEncrypter(data, new byte[16]).execute();
        assertArrayEquals(data, family.newRawDecrypter(raw, new byte[16]).execute());
        // keyless decrypt reads the envelope
        assertArrayEquals(data, CryptexClientFactory.getCipherContext().decrypt(family.newEncrypter(data).execute()));
    }

    @Test
    public void platformComponentStarts() throws Exception {
        // The component list must be set before PlatformManager starts so that it starts the
        // crypto component.
        NetflixConfiguration.getConfigInstance().setProperty(PlatformManager.PROP_COMPONENTS, "CRYPTEX");
        NFLibraryManager.shutdownLibrary(PlatformManager.class);
        try {
            NFLibraryManager.initLibrary(PlatformManager.class);
            assertTrue(PlatformManager.getInstance().getComponentInitializedList().contains(CryptexComponent.NAME));
            assertEquals(IComponent.Status.INITIALIZED, CryptexComponent.getInstance().getStatus());
        } finally {
            // The finally block stops PlatformManager and clears the component list, so later
            // tests do not start with this state.
            NFLibraryManager.shutdownLibrary(PlatformManager.class);
            NetflixConfiguration.getConfigInstance().clearProperty(PlatformManager.PROP_COMPONENTS);
        }
    }
}
